/*
 * Robolectric tests that drive the calculator activity only through its views, menus and intents,
 * the way a user would. Each test launches the activity from the manifest's launcher intent, types
 * values into the slab fields and then reads the result labels. Results are not posted
 * synchronously, so a test must call fillSlab before awaitTotal, and awaitTotal keeps polling
 * through idleUntil until the expected total appears. The tests share no state, because each one
 * launches its own activity. The later tests check validation colours, the bar list dialog,
 * clearing, sharing and the navigation drawer.
 */
package tj.reynolds.rebar

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    /** Starts the manifest's launcher activity as Android would. */
    private fun launch(): CalculatorActivity {
        // Looks up the launch intent through the package manager instead of naming the activity
        // class, so this also checks that the manifest's launcher entry resolves to
        // CalculatorActivity; if it resolves elsewhere, the final cast throws.
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, resume and visible, so its views have
        // been laid out before any test reads them.
        return Robolectric.buildActivity(type, intent).setup().get() as CalculatorActivity
    }

    /** Runs the main looper, its clock too, until [done] holds, within a deadline. */
    private fun idleUntil(done: () -> Boolean) {
        // On timeout the loop simply stops, and the caller's next assertion reports the mismatch.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Advances the paused main looper's clock by 10 ms, which runs any delayed posts that
            // have come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done() || System.currentTimeMillis() > deadline) break
            // This real-time sleep gives work running on other threads a chance to finish between
            // looper passes.
            Thread.sleep(5)
        }
    }

    /**
     * NATIVE graphics mode makes draw() render real pixels, so the saved PNG shows the actual
     * screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        val activity = launch()
        val frame = activity.findViewById<FrameLayout>(R.id.frame_view)
        assertTrue(frame.findViewById<EditText>(R.id.txtAreaLength) != null)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Slab Calculator", toolbar.title)
        // The drawer toggle puts its icon on the toolbar.
        assertTrue(toolbar.navigationIcon != null)
        assertTrue(activity.findViewById<NavigationView>(R.id.nav_view) != null)
        // single() throws unless exactly one kit was registered at startup.
        assertTrue(Fabric.singleton!!.kits.single() is Crashlytics)

        val root = activity.window.decorView
        // The decor view has a nonzero size only because setup() laid it out; a zero size would
        // make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test's working directory.
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Types the slab's inputs; the stock fields keep what the bar size spinners put there. */
    private fun fillSlab(activity: Activity, areaLength: String = "10", width: String = "10") {
        // Both layers get 1 ft spacing and a 1 ft lap; the stock fields are left alone.
        for ((id, value) in listOf(R.id.txtAreaLength to areaLength, R.id.txtWidth to width,
                R.id.txtHorSpacing to "1", R.id.txtHorLap to "1", R.id.txtVertSpacing to "1", R.id.txtVertLap to "1")) {
            activity.findViewById<EditText>(id).setText(value)
        }
    }

    /**
     * The assertion after the poll makes a timeout fail with the expected and actual text side by
     * side.
     */
    private fun awaitTotal(activity: Activity, total: String) {
        idleUntil { text(activity, R.id.txtTotal) == total }
        assertEquals(total, text(activity, R.id.txtTotal))
    }

    /**
     * A 10 by 10 ft slab at 1 ft spacing gives 22 #3 bars of 10 ft, and 220 ft × 0.376 lb/ft =
     * 82.72 lbs. No bar reaches the 20 ft stock length, so the stock weight is zero.
     */
    @Test
    fun weightsByLengthAndWidth() {
        val activity = launch()
        fillSlab(activity)
        awaitTotal(activity, "Total: 82.72 lbs")
        assertEquals("Stock: 0.00 lbs", text(activity, R.id.txtStock))
        assertEquals("Cut: 82.72 lbs", text(activity, R.id.txtCut))
        val viewBarList = activity.findViewById<Button>(R.id.btnViewBarList)
        assertTrue(viewBarList.isEnabled)

        // An unparsable spacing resets the three labels to their bare captions and disables the
        // bar list button.
        activity.findViewById<EditText>(R.id.txtHorSpacing).setText("x")
        idleUntil { !viewBarList.isEnabled && text(activity, R.id.txtTotal) == "Total" }
        assertEquals(listOf("Stock", "Cut", "Total"), listOf(R.id.txtStock, R.id.txtCut, R.id.txtTotal).map { text(activity, it) })
        assertFalse(viewBarList.isEnabled)
    }

    @Test
    fun weightsByArea() {
        val activity = launch()
        // Turning the switch on hides the width field and relabels length as area; turning it off
        // again restores both.
        val useArea = activity.findViewById<Switch>(R.id.switchUseArea)
        useArea.performClick()
        assertEquals(View.GONE, activity.findViewById<EditText>(R.id.txtWidth).visibility)
        assertEquals("Area", activity.findViewById<EditText>(R.id.txtAreaLength).hint)
        // An area of 100 sq ft is treated as a 10 ft square, so the total matches the
        // length-and-width test.
        fillSlab(activity, areaLength = "100", width = "")
        awaitTotal(activity, "Total: 82.72 lbs")

        useArea.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.txtWidth).visibility)
        assertEquals("Length", activity.findViewById<EditText>(R.id.txtAreaLength).hint)
    }

    @Test
    fun barSizes() {
        val activity = launch()
        val horSpinner = activity.findViewById<Spinner>(R.id.spinnerHorBarSize)
        assertEquals(listOf("#3", "#4", "#5", "#6", "#7", "#8", "#9", "#10", "#11", "#14", "#18"),
            (0 until horSpinner.adapter.count).map { horSpinner.adapter.getItem(it) })
        assertEquals("20-00", text(activity, R.id.txtVertStock))

        // Index 1 is #4, and choosing it refills the horizontal stock field with 30-00.
        horSpinner.setSelection(1)
        idleUntil { text(activity, R.id.txtHorStock) == "30-00" }
        assertEquals("30-00", text(activity, R.id.txtHorStock))
        fillSlab(activity)
        // 11 bars #4 x 10 ft at 0.668 lb/ft and 11 bars #3 x 10 ft at 0.376 lb/ft
        awaitTotal(activity, "Total: 114.84 lbs")
    }

    @Test
    fun inputTidying() {
        val activity = launch()
        val length = activity.findViewById<EditText>(R.id.txtAreaLength)
        // After a focus change, a valid decimal-feet entry is rewritten in short feet-inches form
        // (3.5 ft → 3-06) and stays black.
        length.setText("3.5")
        length.requestFocus()
        assertEquals("3-06", length.text.toString())
        assertEquals(Color.BLACK, length.currentTextColor)

        // An unparsable entry is left as typed and turned red once focus moves to another field.
        length.setText("abc")
        activity.findViewById<EditText>(R.id.txtWidth).requestFocus()
        assertEquals("abc", length.text.toString())
        assertEquals(Color.RED, length.currentTextColor)
    }

    @Test
    fun lapWarning() {
        val activity = launch()
        val lap = activity.findViewById<EditText>(R.id.txtHorLap)
        val stock = activity.findViewById<EditText>(R.id.txtHorStock)
        val orange = Color.rgb(255, 125, 0)
        // A 25 ft lap is longer than the default 20 ft stock, so both fields turn orange at once,
        // with no looper idling needed.
        lap.setText("25")
        assertEquals(listOf(orange, orange), listOf(lap.currentTextColor, stock.currentTextColor))
        lap.setText("1")
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(lap.currentTextColor, stock.currentTextColor))
    }

    @Test
    fun barList() {
        val activity = launch()
        fillSlab(activity)
        awaitTotal(activity, "Total: 82.72 lbs")
        activity.findViewById<Button>(R.id.btnViewBarList).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Bar List", dialog.title)
        // The message starts with a newline, and the long format marks feet and inches with prime
        // symbols.
        assertEquals("\n22 #3 x 10′-00″", dialog.message)

        // The button is clicked straight away, without waiting, so the dialog reports that the
        // quantity is too large to handle.
        activity.findViewById<EditText>(R.id.txtWidth).setText("1000000000000000000000")
        activity.findViewById<Button>(R.id.btnViewBarList).performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("a bit more bar than we can handle"))
    }

    @Test
    fun clear() {
        val activity = launch()
        val horSpinner = activity.findViewById<Spinner>(R.id.spinnerHorBarSize)
        horSpinner.setSelection(1)
        fillSlab(activity)
        awaitTotal(activity, "Total: 114.84 lbs")

        // Clear empties all six inputs, puts the size back at index 0, disables the bar list
        // button and resets the labels.
        activity.findViewById<Button>(R.id.btnClear).performClick()
        idleUntil { text(activity, R.id.txtTotal) == "Total" }
        val fields = listOf(R.id.txtAreaLength, R.id.txtWidth, R.id.txtHorSpacing, R.id.txtHorLap,
            R.id.txtVertSpacing, R.id.txtVertLap)
        assertEquals(List(fields.size) { "" }, fields.map { text(activity, it) })
        // Resetting the size to #3 refills the stock field with its default.
        assertEquals("20-00", text(activity, R.id.txtHorStock))
        assertEquals(0, horSpinner.selectedItemPosition)
        assertFalse(activity.findViewById<Button>(R.id.btnViewBarList).isEnabled)
        assertEquals(listOf("Stock", "Cut", "Total"), listOf(R.id.txtStock, R.id.txtCut, R.id.txtTotal).map { text(activity, it) })
    }

    @Test
    fun share() {
        val activity = launch()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // With no result yet, sharing shows a toast and starts nothing.
        menu.performIdentifierAction(R.id.action_email_text_share, 0)
        assertEquals("Nothing to share", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        fillSlab(activity)
        awaitTotal(activity, "Total: 82.72 lbs")
        // The share item wraps an ACTION_SEND plain-text intent in a chooser; the text holds the
        // three weights followed by the bar list.
        menu.performIdentifierAction(R.id.action_email_text_share, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Send to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Weight:\nStock: 0.00 lbs\nCut: 82.72 lbs\nTotal: 82.72 lbs\n\nBar list:\n\n22 #3 x 10′-00″",
            send.getStringExtra(Intent.EXTRA_TEXT))

        // Too much bar to list leaves nothing to share.
        activity.findViewById<EditText>(R.id.txtWidth).setText("1000000000000000000000")
        val spinner = activity.findViewById<ProgressBar>(R.id.calculationProgressSpinner)
        // The total becomes empty and the progress spinner hides once the oversized calculation
        // has failed, so sharing is only tried after that.
        idleUntil { text(activity, R.id.txtTotal) == "" && spinner.visibility == View.INVISIBLE }
        menu.performIdentifierAction(R.id.action_email_text_share, 0)
        // That makes two toasts: the earlier one for "Nothing to share" and one for this attempt.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun drawer() {
        val activity = launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigation = activity.findViewById<NavigationView>(R.id.nav_view).menu
        drawer.openDrawer(GravityCompat.START)
        // computeScroll steps the drawer's slide animation on each pass; without it, isDrawerOpen
        // would not change.
        idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // The support item starts a SENDTO email intent and then closes the drawer.
        navigation.performIdentifierAction(R.id.nav_support, 0)
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:rebar+comment@rebar-calculator.example?subject=Comments%20about%20Rebar%20Calculator", email.dataString)
        idleUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        navigation.performIdentifierAction(R.id.action_privacy_policy, 0)
        val policy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://rebar-calculator.example/rebar_privacy_policy.html", policy.dataString)

        // With activity checking on, starting an intent that nothing resolves throws, so the
        // support item falls back to its toast.
        shadowOf(activity.application).checkActivities(true)
        navigation.performIdentifierAction(R.id.nav_support, 0)
        assertEquals("Tried to open email, but no email app was found.", ShadowToast.getTextOfLatestToast())

        drawer.openDrawer(GravityCompat.START)
        idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // The first back press only closes the open drawer; the second one finishes the activity.
        activity.onBackPressed()
        idleUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
