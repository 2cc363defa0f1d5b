// Stand-in for the synthetic view properties that the Kotlin Android Extensions plugin made for
// layout activity_main; that plugin no longer runs, so each property finds its view by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import tj.reynolds.rebar.R

// Null until the layout is installed, as MainActivity.onCreate reads it before setContentView.
val Activity.toolbar: Toolbar? get() = findViewById(R.id.toolbar)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)!!
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)!!
