/*
 * Robolectric tests drive the app's launcher activity with taps, frame-by-frame idling of the main
 * looper and lifecycle calls. They check the fuse guidelines, drawables, sounds, vibration and
 * shake animations. Setup pauses the Choreographer and records every MediaPlayer as it is created,
 * so after launch the burning, bomb and clock players can be read by index. launch must run before
 * any helper that reads activity or players. Because a tap's move varies from tap to tap, tapUntil
 * keeps tapping until the wanted kind of move comes, and relaunches once a round has exploded.
 */
package com.welrolor.bomb

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.google.android.gms.ads.AdRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import kotlin.math.abs

private const val MOVE = 1500L // ms that a move of the fuse takes at the most, from the tap

@RunWith(RobolectricTestRunner::class)
class BombActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    private val players = mutableListOf<MediaPlayer>() // burning, bomb and clock, as onStart makes them
    private val burning get() = players[0]
    private val bombSound get() = players[1]
    private val clock get() = players[2]
    /**
     * Set by launch; reading activity before the first launch throws.
     */
    private lateinit var controller: ActivityController<Activity>
    private val activity get() = controller.get()

    @Before
    fun registerSoundsAndPaceFrames() {
        // With frames paused, animation frames run only as idle advances the main looper's clock.
        ShadowChoreographer.setPaused(true)
        // Every media source reports a 5000 ms length and no preparation delay, so each sound can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        // Appends players in creation order, which is what the index getters above rely on.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun launcherIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Clearing first makes indices 0 to 2 refer to the new activity's players, not to a previous
     * round's.
     */
    private fun launch(intent: Intent = launcherIntent()) {
        players.clear()
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        // setup runs create, start and resume; ten frames then let onStart's work and the first
        // layout settle.
        idle(100)
    }

    private fun view(id: Int): ImageView = activity.findViewById(id)
    private fun y(id: Int) = activity.findViewById<View>(id).y
    /**
     * y grows downward, so this is true once the burning guideline lies lower on screen than the
     * given line.
     */
    private fun burningPast(line: Int) = y(R.id.guidelineBurning) > y(line)
    /**
     * The resource id the drawable was inflated from, compared with R.drawable ids to tell which
     * image is shown.
     */
    private fun res(drawable: Drawable) = shadowOf(drawable).createdFromResId
    private fun board() = res(activity.findViewById<View>(R.id.bg).background)
    private fun button() = res(view(R.id.play_btn).drawable)
    /**
     * Steps of 10 ms with the remainder dropped: 1505 gives 150 steps, or 1500 ms, and anything
     * under 10 gives none.
     */
    private fun idle(ms: Long) = repeat((ms / 10).toInt()) { looper.idleFor(Duration.ofMillis(10)) } // frame by frame
    /**
     * A lone ACTION_DOWN with no ACTION_UP; the tests expect the button to start a move on the
     * down event alone.
     */
    private fun tap() = view(R.id.play_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    /**
     * The shake is identified by its duration, since views only hold an animation instance, not
     * its resource id.
     */
    private fun shakeOf(id: Int) = AnimationUtils.loadAnimation(app, id).duration

    /** Taps until [moved] holds as the move starts, given where the burning line was; a round whose bomb went off starts anew. */
    private fun tapUntil(moved: (Float) -> Boolean) {
        // Gives up after 500 taps rather than looping forever on a move that doesn't come.
        repeat(500) {
            // Burning at or past the boom line means the round has exploded, so the test waits out
            // the move and relaunches with the same intent and extras.
            if (y(R.id.guidelineBurning) >= y(R.id.guidelineBoom)) {
                idle(MOVE)
                launch(activity.intent)
            }
            // moved reads positions right after the tap without idling, so it sees where the
            // guideline is placed as the move starts.
            val before = y(R.id.guidelineBurning)
            tap()
            if (moved(before)) return
            // Lets the move finish, since taps made during a move are ignored.
            idle(MOVE)
        }
        fail("the wanted move never came")
    }

    private fun explode() {
        tapUntil { y(R.id.guidelineBurning) >= y(R.id.guidelineBoom) }
        // The extra second lets the explosion finish, so the replay button is showing.
        idle(MOVE + 1000)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startsTheRound() {
        launch()
        val lines = listOf(R.id.guidelineBurning, R.id.guidelineShakeLvl1, R.id.guidelineShakeLvl2, R.id.guidelineBoom)
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (id in lines + R.id.sim) println("${app.resources.getResourceEntryName(id)} y=${y(id)}")

        // Pairs run top to bottom: each line must be at least at y=1 and strictly above the next
        // one.
        assertTrue(lines.map(::y).zipWithNext().all { (above, below) -> above in 1f..<below })
        assertEquals(y(R.id.guidelineBurning), y(R.id.sim))
        assertTrue((view(R.id.spark).background as AnimationDrawable).isRunning)
        assertEquals(R.drawable.play_btn, button())
        assertEquals(R.drawable.bg, board())
        assertTrue(activity.findViewById<View>(R.id.adView).tag is AdRequest)
        assertTrue(clock.isPlaying && clock.isLooping)
    }

    @Test
    fun smallStepBurnsTheFuseAndIgnoresTapsWhileMoving() {
        launch()
        // This offset is kept so that the spark can later be shown to move with the sim.
        val sparkAboveSim = y(R.id.sim) - y(R.id.spark)
        var before = 0f
        // A plain board means no big jump happened; the round must also not have exploded.
        tapUntil { before = it; board() == R.drawable.bg && y(R.id.guidelineBurning) < y(R.id.guidelineBoom) }
        val burningLine = y(R.id.guidelineBurning)
        // A small step moves the line down by at least 1 and less than 36 pixels.
        assertTrue(burningLine - before in 1f..<36f)
        assertEquals(R.drawable.burning_btn, button())
        assertTrue(burning.isPlaying && !clock.isPlaying)
        // This tap falls inside the move, and the checks below show that it changed nothing.
        tap()
        idle(MOVE)
        assertEquals(burningLine, y(R.id.guidelineBurning))
        assertEquals(burningLine, y(R.id.sim))
        // The spark keeps the same offset above the sim, to within 0.01.
        assertEquals(burningLine - sparkAboveSim, y(R.id.spark), 0.01f)
        assertEquals(R.drawable.play_btn, button())
        assertTrue(clock.isPlaying && !burning.isPlaying)
    }

    @Test
    fun bigJumpFlashesTheBoardAndLandsOnOrJustShortOfTheBoomLine() {
        launch()
        var before = 0f
        tapUntil { before = it; board() == R.drawable.bg_02 }
        // Truncated distance to the boom line: before 400.0 and boom 900.0 give left 500, so the
        // jump must be 500 (on the line) or 475 (25 short).
        val left = y(R.id.guidelineBoom).toInt() - before.toInt()
        val jump = y(R.id.guidelineBurning) - before
        assertTrue(listOf(left, left - 25).any { abs(jump - it) < 0.01f })
        idle(MOVE)
        assertEquals(R.drawable.bg, board())
    }

    @Test
    fun warnsNearTheBombByLevel() {
        launch()
        tapUntil { !burningPast(R.id.guidelineShakeLvl1) }
        idle(MOVE)
        assertFalse(vibrator.isVibrating)
        assertNull(view(R.id.bomb).animation)

        tapUntil { burningPast(R.id.guidelineShakeLvl1) && !burningPast(R.id.guidelineShakeLvl2) }
        idle(MOVE)
        // Level 1 buzzes 100 ms every 300 ms; repeat index 0 loops the whole pattern.
        assertArrayEquals(longArrayOf(0, 100, 300), vibrator.pattern)
        assertEquals(0, vibrator.repeat)
        // Bomb, sim and spark all carry the level-1 hand shake.
        for (id in listOf(R.id.bomb, R.id.sim, R.id.spark)) assertEquals(shakeOf(R.xml.hand_shake1), view(id).animation.duration)

        tapUntil { burningPast(R.id.guidelineShakeLvl2) && y(R.id.guidelineBurning) < y(R.id.guidelineBoom) }
        idle(MOVE)
        // Level 2 shortens the gap to 100 ms.
        assertArrayEquals(longArrayOf(0, 100, 100), vibrator.pattern)
        for (id in listOf(R.id.bomb, R.id.sim, R.id.spark)) assertEquals(shakeOf(R.xml.hand_shake2), view(id).animation.duration)
    }

    @Test
    fun explodesAndIgnoresTapsUntilReplay() {
        launch()
        tapUntil { y(R.id.guidelineBurning) >= y(R.id.guidelineBoom) }
        // Polls in 50 ms steps, up to 30 times, and stops idling as soon as the bang is playing.
        repeat(MOVE.toInt() / 50) { if (!bombSound.isPlaying) idle(50) }
        assertTrue(bombSound.isPlaying && !clock.isPlaying)
        val burningLine = y(R.id.guidelineBurning)
        // A tap right after the bang neither moves the line nor changes the button.
        tap()
        assertEquals(burningLine, y(R.id.guidelineBurning))
        assertEquals(R.drawable.burning_btn, button())
        // After 700 ms the explosion has finished: spark stopped, fuse hidden, boom image shown,
        // 500 ms buzz, board shaking, replay offered.
        idle(700)
        assertFalse((view(R.id.spark).background as AnimationDrawable).isRunning)
        assertEquals(View.INVISIBLE, view(R.id.sim).visibility)
        assertEquals(View.INVISIBLE, view(R.id.spark).visibility)
        assertEquals(R.drawable.boom, res(view(R.id.bomb).drawable))
        assertEquals(500L, vibrator.milliseconds)
        assertEquals(shakeOf(R.xml.bg_shake), activity.findViewById<View>(R.id.bg).animation.duration)
        assertEquals(R.drawable.replay, button())
    }

    @Test
    fun replayStartsTheNextRoundWithTheCountOneHigher() {
        // Count 2 goes in; the activity restarts itself with 3.
        launch(launcherIntent().putExtra("interstitialAdCnt", 2))
        explode()
        tap()
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(activity.componentName, next.component)
        assertEquals(3, next.getIntExtra("interstitialAdCnt", 0))
    }

    @Test
    fun pauseSilencesEverythingAndResumeRestoresTheWarning() {
        launch()
        tapUntil { burningPast(R.id.guidelineShakeLvl1) && !burningPast(R.id.guidelineShakeLvl2) }
        idle(MOVE)
        assertTrue(clock.isPlaying && vibrator.isVibrating)
        controller.pause()
        idle(100)
        assertFalse(vibrator.isVibrating)
        assertTrue(players.none { it.isPlaying })
        for (player in players) {
            // EMULATE makes a call in a wrong state behave as on a device instead of throwing, so
            // each player can be started again while paused.
            shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE // as a device does
            player.start()
        }
        assertTrue(players.all { it.isPlaying })
        controller.resume()
        // Resuming brings back the level-1 vibration pattern.
        assertTrue(vibrator.isVibrating)
        assertArrayEquals(longArrayOf(0, 100, 300), vibrator.pattern)
    }

    @Test
    fun resumeAfterTheBangStaysSilent() {
        launch()
        explode()
        controller.pause()
        idle(100)
        controller.resume()
        // Pausing and resuming after the bang doesn't replay the explosion sound.
        assertFalse(bombSound.isPlaying)
        assertEquals(R.drawable.replay, button())
    }

    @Test
    fun backKeyFinishes() {
        launch()
        tap() // a move that ends after the activity is gone
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        // From here on, any call on a released player throws, so a move that finishes after
        // destroy must not touch the sounds.
        for (player in players) shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT // a released player fails
        controller.pause().stop().destroy()
        idle(MOVE)
        // END means every player was released.
        assertTrue(players.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }
}
