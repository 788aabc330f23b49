/*
 * Drives UpdateActivity under Robolectric for a manual run and for the tests beside it. launch
 * builds the screen from a plain caller activity and hooks a TextWatcher onto the percent label
 * before the screen starts. It can then pump the main looper until the screen finishes. runUntil
 * is the shared pump and returns when its condition holds or a minute passes. start prints the
 * recorded labels, the last toast, and any started intent with the size the content resolver
 * reports for its URI.
 */
package ui.update

import android.app.Activity
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import it.ltmc.bingo.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The start: does the host's part under Robolectric. A caller activity builds the intent with
 * UpdateActivity.createIntent, UpdateActivity runs with it until it finishes, and what the screen
 * showed and started is printed. Run: mvn -q test -Dtest=UpdateStart -Durl=<https URL>
 */
@RunWith(RobolectricTestRunner::class)
class UpdateStart {

    @Test
    fun start() {
        // error throws IllegalStateException when the url property is absent, so the run fails
        // before any screen is built.
        val screen = launch(System.getProperty("url") ?: error("Give the file's URL: -Durl=<https URL>"))
        // distinct drops repeated texts, so a label set twice to the same value prints once.
        screen.percents.distinct().forEach { println("percent: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        shadowOf(screen.activity).nextStartedActivity?.let { intent ->
            println("started: action=${intent.action} data=${intent.data} type=${intent.type} flags=0x${Integer.toHexString(intent.flags)}")
            // A null projection asks for all columns. use closes the cursor, and
            // getColumnIndexOrThrow throws if the provider reports no SIZE column.
            val size = screen.activity.contentResolver.query(intent.data!!, null, null, null, null)!!.use {
                it.moveToFirst()
                it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
            }
            println("file size: $size bytes")
        }
    }

    class Screen(
        val controller : ActivityController<UpdateActivity>,
        val activity : UpdateActivity,
        val percents : List<String>
    )

    companion object {

        /** Starts the screen for [url] as the host does; with [wait], runs it until it finishes. */
        fun launch(url : String, wait : Boolean = true) : Screen {
            val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
            val controller = Robolectric.buildActivity(
                UpdateActivity::class.java,
                UpdateActivity.createIntent(caller, url)
            ).create()
            val percents = mutableListOf<String>()
            // The watcher is added after create but before start, so it catches every later text
            // change but not text set during onCreate.
            controller.get().findViewById<TextView>(R.id.percentText)!!.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {}
                    override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {}
                    override fun afterTextChanged(s : Editable?) { percents += s.toString() }
                })
            val activity = controller.start().resume().visible().get()
            // Without wait the caller must pump the looper itself, for example through runUntil.
            if(wait) runUntil { activity.isFinishing }
            return Screen(controller, activity, percents)
        }

        /** Runs the main looper until [done], for a minute at most. */
        fun runUntil(done : () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000L
            // On timeout the loop simply ends without failing, so the caller's assertions report
            // the problem.
            while(!done() && System.currentTimeMillis() < deadline) {
                // idle runs the tasks already queued on the main looper, and the sleep gives
                // background threads time to post more.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20L)
            }
        }
    }
}
