/*
 * Downloads an APK from a URL passed in the launching intent into the app's external cache,
 * showing progress, then hands the file to the system package installer. Launcher.createIntent
 * stores the URL under "url", and onCreate reads it back and starts downloadApk. The download runs
 * on an IO coroutine whose Job is kept in download, so onDestroy can cancel it. Every UI write
 * switches to the main dispatcher. Any exception shows a toast and finishes the activity, and a
 * successful download starts the installer and also finishes it.
 */
package ui.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import databinding.ActivityUpdateBinding

import it.ltmc.bingo.BuildConfig
import it.ltmc.bingo.R

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateActivity : AppCompatActivity() {

    private lateinit var binding : ActivityUpdateBinding
    /**
     * Null until onCreate finds a url extra; onDestroy cancels it through this reference.
     */
    private var download : Job? = null

    private fun downloadApk(url : String) {

        fun buildFilePath() = url.run {
            File(
                application.externalCacheDir,
                substring(lastIndexOf('/') + 1)
            ).absolutePath
        }

        download = CoroutineScope(Dispatchers.IO).launch {

            val filePath = buildFilePath()
            var instream : InputStream? = null
            var output : OutputStream? = null
            var connection : HttpsURLConnection? = null

            try {

                val requestUrl = URL(url)
                val urlConnection = requestUrl.openConnection() as HttpsURLConnection
                connection = urlConnection

                // The HEAD request is used only to read the content length; the body is fetched by
                // the separate openStream call below.
                urlConnection.requestMethod = "HEAD"
                urlConnection.inputStream
                urlConnection.connect()

                // contentLength is -1 when the server sends no length, and then the progress bar
                // is never updated.
                val fileLength = urlConnection.contentLength

                val inputStream = requestUrl
                    .openStream()
                    .buffered()

                instream = inputStream

                val outputStream = FileOutputStream(filePath)
                output = outputStream

                var total = 0L
                val bytes = ByteArray(1024)
                var count = inputStream.read(bytes)
                var percent : Int

                while(count != -1) {

                    total += count

                    if(fileLength > 0) {

                        // Multiplying before dividing keeps integer precision, and total is a Long
                        // so the product cannot overflow Int. For example, 512000 of 1024000 bytes
                        // gives 50, a multiple of 5, so the UI updates.
                        percent = (total * 100 / fileLength).toInt()

                        // Update the progress on the main thread at every 5% step
                        if(percent % 5 == 0) {

                            withContext(Dispatchers.Main) {
                                binding.progressBar.progress = percent
                                binding.percentText.text = resources
                                    .getString(R.string.percent_completate, percent)
                            }
                        }
                    }

                    outputStream.write(bytes, 0, count)
                    count = inputStream.read(bytes)
                }

                // Waits one second before launching the installer; delay also checks for
                // cancellation, so a cancel from onDestroy stops the job here.
                delay(1000L)

                withContext(Dispatchers.Main) {
                    installApk(filePath)
                }
            } catch (_ : Exception ) {

                // Any failure while connecting, reading or writing lands here, and the toast and
                // finish must run on the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@UpdateActivity,
                        "Impossibile scaricare il file, riprovare più tardi",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            } finally {
                // Each resource is null if the failure happened before it was opened, so only the
                // opened ones are closed.
                instream?.close()
                output?.flush()
                output?.close()
                connection?.disconnect()
            }
        }
    }

    private fun buildInstallIntent(context : Context, path : String) : Intent {

        // The authority must match a FileProvider declared for this application id, or
        // getUriForFile throws.
        fun buildUri(context : Context, path : String) : Uri =
            FileProvider.getUriForFile(
                context,
                BuildConfig.APPLICATION_ID + ".flutter_inappwebview_android.fileprovider",
                File(path)
            )

        // The read-permission flag lets the installer open the content URI without the app
        // exposing a raw file path.
        fun Intent.buildType() : Intent {
            return setDataAndType(
                buildUri(context, path),
                "application/vnd.android.package-archive"
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        return Intent(Intent.ACTION_VIEW)
            .buildType()
    }

    private fun installApk(filePath : String) {
        startActivity(buildInstallIntent(this, filePath))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityUpdateBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Without a url extra nothing is downloaded and the layout stays idle.
        intent.extras?.getString("url")?.let { url ->
            downloadApk(url)
        }
    }

    override fun onDestroy() {
        download?.cancel()
        super.onDestroy()
    }

    /**
     * The empty override ignores back presses, so the user cannot leave this screen that way while
     * it downloads.
     */
    override fun onBackPressed() {}

    companion object Launcher {

        fun createIntent(
            activity : Activity,
            url : String
        ) : Intent {
            return Intent(activity, UpdateActivity::class.java).apply {
                // The "url" key must match the one onCreate reads.
                putExtra("url", url)
            }
        }
    }
}
