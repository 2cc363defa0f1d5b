/*
 * Turns the slab size, bar spacings, laps and stock lengths typed into the form into rebar weights
 * and a bar list. Each text edit stores its field in dataStructure, recolours any lap longer than
 * its stock bar, and launches tryAutoCalculate on the main dispatcher. tryAutoCalculate reloads
 * the whole structure from the views. When canCalculate holds, it cancels any running job under a
 * mutex and starts calculateCoroutine, which reads the three weights on the IO dispatcher and
 * writes them back. The bar list dialog and the share text both read barList from the same
 * structure, and sharing is refused while a job is active.
 */
package tj.reynolds.rebar

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tj.reynolds.rebar.dataStructures.CalculatorDataStructure
import tj.reynolds.rebar.rebar.Bar
import tj.reynolds.rebar.units.Arch

class CalculatorActivity : MainActivity(R.string.slab_calculator) {

    /**
     * Filled with empty values only until the end of onCreate, which builds a new structure from
     * the views once every listener is attached.
     */
    internal var dataStructure = CalculatorDataStructure("", "", "", "", "", "", "", "", 0, 0, false)
    /**
     * Holds the most recent calculation job, or null before the first one; getShareText treats a
     * null job as not running.
     */
    private var calculateJob: Job? = null
    /**
     * A cancelAndJoin inside tryAutoCalculate suspends, so a second call could otherwise
     * interleave and start its own job; the lock makes cancel-then-replace one step.
     */
    private val calculateJobLock = Mutex()
    private val uiDispatcher = Dispatchers.Main
    /**
     * The three weight getters of dataStructure are read on this dispatcher, so whatever work they
     * do stays off the main thread.
     */
    internal val bgDispatcher = Dispatchers.IO

    /**
     * Copies all eight text fields and the area switch; the bar size indexes are not read here and
     * are set only by the spinner listeners.
     */
    private fun setDataStructureFromUi() {
        dataStructure.areaLength = findViewById<EditText>(R.id.txtAreaLength).text.toString()
        dataStructure.width = findViewById<EditText>(R.id.txtWidth).text.toString()
        dataStructure.horSpacing = findViewById<EditText>(R.id.txtHorSpacing).text.toString()
        dataStructure.horLap = findViewById<EditText>(R.id.txtHorLap).text.toString()
        dataStructure.horStock = findViewById<EditText>(R.id.txtHorStock).text.toString()
        dataStructure.vertSpacing = findViewById<EditText>(R.id.txtVertSpacing).text.toString()
        dataStructure.vertLap = findViewById<EditText>(R.id.txtVertLap).text.toString()
        dataStructure.vertStock = findViewById<EditText>(R.id.txtVertStock).text.toString()
        dataStructure.calculateByArea = findViewById<Switch>(R.id.switchUseArea).isChecked
    }

    override fun getShareText() : String? {
        // Result views are blanked while a job runs, so sharing is allowed only after a finished
        // calculation.
        return if(dataStructure.canCalculate && !(calculateJob?.isActive ?: false)) {
            // Gives the three result lines, a blank line, then both bar lists as "qty #size x
            // length" per line; the sections use the system line separator while the rows within a
            // list use "\n".
            try {
                "Weight:" +
                System.getProperty("line.separator") +
                findViewById<TextView>(R.id.txtStock).text +
                System.getProperty("line.separator") +
                findViewById<TextView>(R.id.txtCut).text +
                System.getProperty("line.separator") +
                findViewById<TextView>(R.id.txtTotal).text +
                System.getProperty("line.separator") +
                System.getProperty("line.separator") +
            "Bar list:" +
                System.getProperty("line.separator") +
                dataStructure.barList!!.first.joinToString("\n") {
                    "${it.qty} #${it.rebar.bar.size} x ${it.rebar.length}"
                } +
                System.getProperty("line.separator") +
                dataStructure.barList!!.second.joinToString("\n") {
                    "${it.qty} #${it.rebar.bar.size} x ${it.rebar.length}"
                }
            } catch (e: Exception) {
                // Too much bar to list, as in the bar list dialog, leaves nothing to share.
                when (e) {
                    is TypeCastException, is IllegalArgumentException -> null
                    else -> throw e
                }
            }
        } else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout has to be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.calculator_slab)

        // The adapter is set now, before the item listeners are attached further down.
        val horSpinner = findViewById<Spinner>(R.id.spinnerHorBarSize)
        setSpinner(horSpinner)

        val vertSpinner = findViewById<Spinner>(R.id.spinnerVertBarSize)
        setSpinner(vertSpinner)

        // Clearing each field fires its text watcher, so several recalculations are launched; the
        // button and result text are also reset here at once.
        findViewById<Button>(R.id.btnClear).setOnClickListener {
            findViewById<EditText>(R.id.txtAreaLength).text.clear()
            findViewById<EditText>(R.id.txtWidth).text.clear()
            findViewById<EditText>(R.id.txtHorSpacing).text.clear()
            findViewById<EditText>(R.id.txtHorLap).text.clear()
            findViewById<EditText>(R.id.txtHorStock).text.clear()
            findViewById<EditText>(R.id.txtVertSpacing).text.clear()
            findViewById<EditText>(R.id.txtVertLap).text.clear()
            findViewById<EditText>(R.id.txtVertStock).text.clear()
            // If this changes the selection, the spinner listeners below write the first bar's
            // stock length back into the stock field that was just cleared.
            findViewById<Spinner>(R.id.spinnerHorBarSize).setSelection(0)
            findViewById<Spinner>(R.id.spinnerVertBarSize).setSelection(0)
            findViewById<Button>(R.id.btnViewBarList).isEnabled = false
            clearResultText()
        }

        // Builds the message from the first and second bar lists joined by newlines; only the two
        // exception types below are turned into a message, any other one is rethrown.
        findViewById<Button>(R.id.btnViewBarList).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val barTotal = try {
                dataStructure.barList!!.first.joinToString("\n") {
                    "${it.qty} #${it.rebar.bar.size} x ${it.rebar.length}"
                } + "\n" + dataStructure.barList!!.second.joinToString("\n") {
                    "${it.qty} #${it.rebar.bar.size} x ${it.rebar.length}"
                }
            } catch (e: Exception) {
                when (e) {
                    is TypeCastException, is IllegalArgumentException -> "Sorry, that looks to be a bit more bar than we can handle! Try calculating a smaller area, or calculating with a lower lap length or spacing.\n\nIf you believe this is an error, please send an email to help@calculator.example with a detailed description of what you were trying to do using the Support button located in the left sidebar."
                    else -> throw e
                }
            }

            builder.setMessage(barTotal)
                .setTitle("Bar List")
            val dialog = builder.create()
            dialog.show()
        }

        // Area mode hides the width field and relabels the length field as area. No text watcher
        // fires for the switch, so a recalculation is launched here.
        findViewById<Switch>(R.id.switchUseArea).setOnClickListener {
            if (findViewById<Switch>(R.id.switchUseArea).isChecked) {
                findViewById<EditText>(R.id.txtWidth).visibility = View.GONE
                findViewById<EditText>(R.id.txtAreaLength).hint = getString(R.string.area)
            } else {
                findViewById<EditText>(R.id.txtWidth).visibility = View.VISIBLE
                findViewById<EditText>(R.id.txtAreaLength).hint = getString(R.string.length)
            }
            GlobalScope.launch(uiDispatcher) { tryAutoCalculate() }
        }

        // Valid Arch text is rewritten in its short form and shown in black; invalid text is left
        // as typed and turned red. Rewriting the text fires the field's watcher, which
        // recalculates.
        val convertTextViewToArch = { tv: TextView ->
            val textValue = tv.text.toString()
            if (Arch.isValid(textValue)) {
                tv.setTextColor(Color.BLACK)
                tv.text = Arch(textValue).toShortString()
            } else {
                tv.setTextColor(Color.RED)
            }
        }

        // The hasFocus flag is ignored, so the conversion runs both when a field gains focus and
        // when it loses it.
        val listener = View.OnFocusChangeListener { view, _ ->
            if (view is TextView) convertTextViewToArch(view)
        }

        // Adds a watcher to a field that stores its new text through valueChanged, rechecks both
        // lap and stock pairs, and launches a recalculation.
        val watchText = { editText: EditText, valueChanged: (String) -> Unit ->

            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // The store happens first, so the lap check below sees the value just typed.
                    valueChanged(editable.toString())
                    // If either value of a pair is null, that pair's colours are left unchanged.
                    dataStructure.run {
                        // Highlight laps that are longer than the stock bar
                        if (archHorLap != null && archHorStock != null) {
                            // Compared in inches: a 30 in lap against a 240 in stock bar stays
                            // black, while a 250 in lap turns both fields orange. An equal lap and
                            // stock stay black.
                            if (archHorLap!!.toInches > archHorStock!!.toInches) {
                                findViewById<EditText>(R.id.txtHorLap)
                                    .setTextColor(Color.rgb(255, 125, 0))
                                findViewById<EditText>(R.id.txtHorStock)
                                    .setTextColor(Color.rgb(255, 125, 0))
                            } else {
                                findViewById<EditText>(R.id.txtHorLap)
                                    .setTextColor(Color.BLACK)
                                findViewById<EditText>(R.id.txtHorStock)
                                    .setTextColor(Color.BLACK)
                            }
                        }
                        if (archVertLap != null && archVertStock != null) {
                            if (archVertLap!!.toInches > archVertStock!!.toInches) {
                                findViewById<EditText>(R.id.txtVertLap)
                                    .setTextColor(Color.rgb(255, 125, 0))
                                findViewById<EditText>(R.id.txtVertStock)
                                    .setTextColor(Color.rgb(255, 125, 0))
                            } else {
                                findViewById<EditText>(R.id.txtVertLap)
                                    .setTextColor(Color.BLACK)
                                findViewById<EditText>(R.id.txtVertStock)
                                    .setTextColor(Color.BLACK)
                            }
                        }
                    }
                    GlobalScope.launch(uiDispatcher) { tryAutoCalculate() }
                }

                // Both of these are required by TextWatcher; only afterTextChanged does any work.
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

            })
        }

        // Each watcher writes only its own property, but every one of them triggers a full
        // recalculation.
        watchText(findViewById(R.id.txtAreaLength)) { dataStructure.areaLength = it }
        watchText(findViewById(R.id.txtWidth)) { dataStructure.width = it }
        watchText(findViewById(R.id.txtHorSpacing)) { dataStructure.horSpacing = it }
        watchText(findViewById(R.id.txtHorLap)) { dataStructure.horLap = it }
        watchText(findViewById(R.id.txtHorStock)) { dataStructure.horStock = it }
        watchText(findViewById(R.id.txtVertSpacing)) { dataStructure.vertSpacing = it }
        watchText(findViewById(R.id.txtVertLap)) { dataStructure.vertLap = it }
        watchText(findViewById(R.id.txtVertStock)) { dataStructure.vertStock = it }

        // All eight fields share one focus listener.
        findViewById<EditText>(R.id.txtAreaLength).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtWidth).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtHorSpacing).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtVertSpacing).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtHorLap).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtVertLap).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtHorStock).onFocusChangeListener = listener
        findViewById<EditText>(R.id.txtVertStock).onFocusChangeListener = listener

        // Stores the index and overwrites the stock field with that bar's stock length, replacing
        // anything typed there. The setText fires the stock field's watcher, which recalculates.
        horSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, position: Int, p3: Long) {
                dataStructure.horBarSizeIndex = if (position >= 0) position else 0
                findViewById<EditText>(R.id.txtHorStock).setText(Bar.values()[position].stock.toShortString())
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // Same as the horizontal spinner, for the vertical bar size and stock field.
        vertSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, position: Int, p3: Long) {
                dataStructure.vertBarSizeIndex = if (position >= 0) position else 0
                findViewById<EditText>(R.id.txtVertStock).setText(Bar.values()[position].stock.toShortString())
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // The listeners reach dataStructure through the activity property, so they work on this
        // new object and not on the one it replaces.
        dataStructure = CalculatorDataStructure(
            findViewById<EditText>(R.id.txtAreaLength).text.toString(),
            findViewById<EditText>(R.id.txtWidth).text.toString(),
            findViewById<EditText>(R.id.txtHorSpacing).text.toString(),
            findViewById<EditText>(R.id.txtHorLap).text.toString(),
            findViewById<EditText>(R.id.txtHorStock).text.toString(),
            findViewById<EditText>(R.id.txtVertSpacing).text.toString(),
            findViewById<EditText>(R.id.txtVertLap).text.toString(),
            findViewById<EditText>(R.id.txtVertStock).text.toString(),
            findViewById<Spinner>(R.id.spinnerHorBarSize).selectedItemPosition,
            findViewById<Spinner>(R.id.spinnerVertBarSize).selectedItemPosition,
            findViewById<Switch>(R.id.switchUseArea).isChecked
        )
    }

    /**
     * Puts back the plain labels without any weight.
     */
    internal fun clearResultText() {
        findViewById<TextView>(R.id.txtStock).text = getString(R.string.stock)
        findViewById<TextView>(R.id.txtCut).text = getString(R.string.cut)
        findViewById<TextView>(R.id.txtTotal).text = getString(R.string.total)
    }

    /**
     * Launched on the main dispatcher, so the views are read on the main thread. Under the lock any
     * running calculation is cancelled and joined before the next one starts, so at most one job
     * writes the result fields and the old job's finally block has run first.
     */
    internal suspend fun tryAutoCalculate() {
        // Reloading from the views keeps the structure matching the screen, whichever watcher or
        // listener made the call.
        setDataStructureFromUi()
        // The button stays enabled whenever canCalculate holds, even if starting the job fails
        // below.
        var viewBarListButtonState = true
        if (dataStructure.canCalculate) {
            try {
                calculateJobLock.withLock {
                    if (calculateJob != null && calculateJob!!.isActive) {
                        // This waits until the old job has finished, including its finally block,
                        // so its spinner-hide cannot come after the new job shows the spinner.
                        calculateJob!!.cancelAndJoin()
                    }
                    calculateJob = calculateCoroutine()
                }
            } catch (e: Exception) {
                // A failure is only logged; the previous results and the button state stay as they
                // are.
                e.printStackTrace()
            }
        } else {
            viewBarListButtonState = false
        }

        // View changes belong on the main thread, where this function runs.
        runOnUiThread {
            findViewById<Button>(R.id.btnViewBarList).isEnabled = viewBarListButtonState
            if (!viewBarListButtonState) {
                clearResultText()
            }
        }
    }

    /**
     * Blanks the results, shows the progress spinner, reads stock, cut and total weights one after
     * another on the IO dispatcher, then writes all three. A cancelled job throws at a withContext
     * boundary; the catch logs it and finally still hides the spinner.
     */
    private fun calculateCoroutine() = GlobalScope.launch (uiDispatcher) {
        try {
            findViewById<TextView>(R.id.txtStock).text = ""
            findViewById<TextView>(R.id.txtCut).text = ""
            findViewById<TextView>(R.id.txtTotal).text = ""
            findViewById<ProgressBar>(R.id.calculationProgressSpinner).visibility =
                View.VISIBLE
            // The format uses the default locale, so a weight of 1234.567 shows as ": 1234.57 lbs"
            // after the label, with a comma as the decimal mark in some locales.
            val stockResult = withContext(bgDispatcher) {
                getString(R.string.stock) +
                String.format(": %.2f lbs", dataStructure.stockBarWeight)
            }
            val cutResult = withContext(bgDispatcher) {
                getString(R.string.cut) +
                String.format(": %.2f lbs", dataStructure.cutBarWeight)
            }
            val totalResult = withContext(bgDispatcher) {
                getString(R.string.total) +
                String.format(": %.2f lbs", dataStructure.totalWeight)
            }
            // The views are written only after all three values are ready, so a cancelled job
            // never leaves a partial set of results.
            findViewById<TextView>(R.id.txtStock).text = stockResult
            findViewById<TextView>(R.id.txtCut).text = cutResult
            findViewById<TextView>(R.id.txtTotal).text = totalResult
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on the main dispatcher even after cancellation or an exception, so the spinner
            // is always hidden.
            findViewById<ProgressBar>(R.id.calculationProgressSpinner).visibility =
                View.INVISIBLE
        }
    }

    /**
     * Each entry is "#" plus a bar's size, in Bar.values() order, so a spinner position equals the
     * Bar index the item listeners use; a bar of size 4 is shown as "#4".
     */
    private fun setSpinner(spinner: Spinner) {
        val barAdapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            Bar.values().map { "#" + it.size })
        barAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        spinner.adapter = barAdapter
    }
}
