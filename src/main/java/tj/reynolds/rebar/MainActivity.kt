/*
 * Base activity that wraps each screen in a navigation drawer with a toolbar, a share action and
 * drawer links for support mail and the privacy policy. Subclasses pass a title string resource to
 * the constructor and supply shareable text through getShareText. When a subclass calls
 * setContentView, its layout is inflated into the drawer shell, the toolbar and drawer toggle are
 * set up, and this activity is registered as the drawer's item listener.
 */
package tj.reynolds.rebar

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_main.*

abstract class MainActivity(private val activityNameResourceId: Int) : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar)
        Fabric.with(this, Crashlytics())
    }


    // An open drawer is closed first, so Back only leaves the activity once the drawer is shut.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // A null or empty share text gets a toast and returns false. Any other text goes out
            // as plain text through a chooser, and the item counts as handled.
            R.id.action_email_text_share -> {
                val strShare: String? = getShareText()
                if (strShare.isNullOrEmpty()) {
                    Toast.makeText(this, "Nothing to share", Toast.LENGTH_SHORT).show()
                    false
                } else {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, strShare)
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.send_to)))
                    true
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_support -> {
                // The subject is URI-encoded so its spaces survive inside the mailto query string.
                val uriText = "mailto:" + "rebar+comment@rebar-calculator.example" +
                        "?subject=" + Uri.encode("Comments about Rebar Calculator")
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse(uriText)
                // ACTION_SENDTO throws ActivityNotFoundException when no app handles mailto, so
                // the failure becomes a toast instead of a crash.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Tried to open email, but no email app was found.", Toast.LENGTH_LONG).show()
                }
            }

            R.id.action_privacy_policy ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://rebar-calculator.example/rebar_privacy_policy.html")))
        }

        // The drawer closes whichever item was picked, and returning true marks the item as
        // selected.
        drawer_layout.closeDrawer(GravityCompat.START)

        return true
    }

    override fun setContentView(layoutResID: Int) {
        // The shell is inflated with no parent. The subclass layout is then attached into its
        // frame_view, so the subclass content sits inside the drawer.
        val fullView = layoutInflater.inflate(R.layout.activity_main, null) as DrawerLayout
        val activityContainer = fullView.findViewById<FrameLayout>(R.id.frame_view)
        layoutInflater.inflate(layoutResID, activityContainer, true)
        // This must run before the toolbar lookup and the drawer_layout and nav_view accesses
        // below, because those search the activity's installed view hierarchy.
        super.setContentView(fullView)
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)
        title = getString(activityNameResourceId)
        // The toggle is added as a drawer listener and then synced, so the toolbar icon follows
        // the drawer's open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()


        nav_view.setNavigationItemSelectedListener(this)
    }

    // Returning null or an empty string makes the share action show "Nothing to share".
    abstract fun getShareText(): String?
}
