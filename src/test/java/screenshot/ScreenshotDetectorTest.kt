/*
 * Checks the screenshot detector against an in-memory image provider under Robolectric. Each test
 * resets the SDK through TestHost, registers a new provider for MediaStore and builds a game
 * activity. Images are saved through the content resolver, and their change is notified so that
 * the detector's observer runs once the main looper idles. The tests then read the detector's
 * static dialog and contentObserver to see whether it asked, what confirming opened and how going
 * to background tears both down.
 */
package screenshot

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.app.AlertDialog
import com.navercorp.nng.android.sdk.NNGLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import sdk.TestHost
import sdk.TestHost.idle
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectorTest {

    // Where the device keeps images: a display name per image.
    class Images : ContentProvider() {
        val names = HashMap<Uri, String>()
        override fun onCreate() = true
        /**
         * Answers a cursor with the one DISPLAY_NAME column. It holds one row if the URI was
         * inserted, and no rows otherwise. Projection, selection and sort are ignored.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { names[uri]?.let { addRow(arrayOf(it)) } }
        /**
         * Appends a running number to the collection URI, so the first insert gives .../1 and the
         * second .../2. A null values argument throws.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, "${names.size + 1}").also { names[it] = values!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private lateinit var controller: ActivityController<Activity>
    private lateinit var game: Activity

    @Before
    fun setUp() {
        TestHost.reset()
        // A new provider per test, so names start empty in every test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Images())
        controller = TestHost.game()
        game = controller.get()
    }

    private fun saveImage(name: String): Uri {
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name) }
        val uri = game.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // Notifying the saved item's URI is what reaches an observer on the image collection. idle
        // then runs the work that was posted to the main looper.
        game.contentResolver.notifyChange(uri, null)
        idle()
        return uri
    }

    @Test
    fun screenshotAsksAndConfirmOpensTheWriterWithIt() {
        NNGLink.enableScreenShotDetector(true)
        NNGLink.initLifecycleTracker(game)
        ScreenshotDetector(game).start()
        // The Screenshot_ prefix is what makes the detector ask; holiday.jpg in the next test
        // raises no dialog.
        val image = saveImage("Screenshot_20261216.png")
        val asked = ScreenshotDetector.dialog as AlertDialog
        assertTrue(asked.isShowing)

        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming opens the write page on board 0 with an empty title and empty content. The
        // saved image's URI goes in percent-encoded as the image parameter, under platform p1.
        assertEquals(
            "${TestHost.WEB}/lounge/p1/write?boardId=0&title=&content=&image=" + Uri.encode(image.toString()),
            TestHost.topPage())
        assertNull(ScreenshotDetector.dialog)
    }

    @Test
    fun otherImagesAndADisabledDetectorShowNothing() {
        NNGLink.enableScreenShotDetector(true)
        ScreenshotDetector(game).start()
        saveImage("holiday.jpg")
        assertNull(ScreenshotDetector.dialog)

        // Clearing it first lets the assertion below show that this start registered nothing,
        // instead of seeing the observer left by the first start.
        ScreenshotDetector.contentObserver = null
        NNGLink.enableScreenShotDetector(false)
        ScreenshotDetector(game).start()
        assertNull(ScreenshotDetector.contentObserver)
    }

    @Test
    fun backgroundDropsTheObserverAndHidesTheQuestion() {
        NNGLink.enableScreenShotDetector(true)
        NNGLink.initLifecycleTracker(game)
        // No explicit start here: with the detector enabled, initLifecycleTracker alone leads to
        // an observer that reacts to this save.
        saveImage("Screenshot_1.png")
        val asked = ScreenshotDetector.dialog!!
        val observer = ScreenshotDetector.contentObserver

        // Going to background clears the observer and hides the dialog's window without dismissing
        // the dialog.
        controller.pause().stop()
        assertNull(ScreenshotDetector.contentObserver)
        assertFalse(asked.window!!.decorView.isShown)

        controller.start()
        // Re-showing is not immediate on start; idling 100 ms lets the delayed re-show and
        // re-registration run, and a new observer takes the old one's place.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(asked.window!!.decorView.isShown)
        assertNotNull(ScreenshotDetector.contentObserver)
        assertFalse(observer === ScreenshotDetector.contentObserver)
    }
}
