/*
 * Runs a one-screen bomb game. Each press of the play button moves the fuse, its spark and the
 * burning guideline down by a random step, and the game ends when that guideline reaches the boom
 * guideline. moveIcon picks the step and animates the views; when a move ends, it passes the
 * guideline's new y to vibrate and animCustom, which raise the hand vibration and shake against
 * two shake guidelines and trigger the explosion. The flags reset, nBombing and nMove decide what
 * a press does, and mediaStop keeps a move that ends while paused from restarting sound or
 * vibration.
 */
package com.welrolor.bomb

import android.animation.Animator
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class BombActivity : AppCompatActivity() {
    /**
     * Counts presses that started a move; it is only ever incremented.
     */
    private var touchCnt:Int = 0
    private var anim: AnimationDrawable? = null
    /**
     * Becomes true only when the delayed explosion step has run; from then on a press restarts the
     * activity instead of moving the fuse.
     */
    private var reset: Boolean = false
    /**
     * True until animCustom sees the burning guideline at or past boom; nothing in this instance
     * sets it back, so no move can start after an explosion.
     */
    private var nBombing: Boolean = true
    /**
     * False while a move animation runs, so presses during a move are ignored and onResume leaves
     * the clock to the move's end.
     */
    private var nMove: Boolean = true
    private var burningMedia: MediaPlayer? = null
    private var bombMedia: MediaPlayer? = null
    private var clockMedia: MediaPlayer? = null
    private var phoneVibrator: Vibrator? = null
    private var handVibrator: Vibrator? = null
    private var bgShake: Animation? = null
    private var handShake1: Animation? = null
    private var handShake2: Animation? = null
    /**
     * 0 means no hand shake yet, 1 the first stage and 2 the second; it only rises, so a stage
     * that is already running isn't restarted by later moves.
     */
    private var handShakeLevel: Int = 0
    /**
     * True from onPause or onStop until onResume; a move that ends in that window doesn't restart
     * the clock, the vibration or the shake.
     */
    private var mediaStop: Boolean = false
    /**
     * Created on the main thread, so the delayed explosion runnable runs there and can change
     * views.
     */
    private val handler = Handler()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bomb)
        Log.d("BombActivity","=====================BombActivity START=====================")

        var mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

    }

    /**
     * Runs on every start, including a restart after onStop, so the animations, players and button
     * listener are all rebuilt each time.
     */
    override fun onStart() {
        super.onStart()

        var spark : ImageView = findViewById<ImageView>(R.id.spark)

        // spark 애니메이션 실행
        spark.setBackgroundResource(R.drawable.spark)
        // The spark's background is a frame animation that keeps playing until the explosion step
        // stops it.
        anim = spark.background as AnimationDrawable
        anim?.start()

        //=====================shake animation set====================
        //보드 전체 shake 애니메이션
        bgShake = AnimationUtils.loadAnimation(this, R.xml.bg_shake)

        //손 shake(정도) 애니메이션
        handShake1 = AnimationUtils.loadAnimation(this, R.xml.hand_shake1)
        handShake2 = AnimationUtils.loadAnimation(this, R.xml.hand_shake2)

        //=====================mediaFIle set====================
        // onStart runs again after onStop, so the players of the last start are released first.
        burningMedia?.release()
        bombMedia?.release()
        clockMedia?.release()
        //심지 타는 소리
        burningMedia = MediaPlayer.create(this, R.raw.bomb_fuse_burning)
        //폭탄 터지는 소리
        bombMedia = MediaPlayer.create(this, R.raw.bomb)
        //초침소리
        clockMedia = MediaPlayer.create(this, R.raw.clock)

        //=====================interstitialAD Count======================
        var interstitialAdCnt = intent.getIntExtra("interstitialAdCnt", 0)


        var sim: ImageView = findViewById<ImageView>(R.id.sim)
        Log.d("111simY", sim.y.toString())
        Log.d("111sparky", spark.y.toString())
        var bomb: ImageView = findViewById<ImageView>(R.id.bomb)
        Log.d("111bombY", bomb.y.toString())

        // After an explosion reset is true, so a restart of the stopped activity leaves the clock
        // silent.
        if (!reset)
        {
            clockMedia?.isLooping = true
            clockMedia?.start()
        }


        // Only ACTION_DOWN acts, and returning true consumes the whole gesture. interstitialAdCnt
        // is the count read from the intent in this onStart, and the replay branch stores that
        // count plus one back into the intent.
        findViewById<ImageView>(R.id.play_btn).setOnTouchListener { _, e: MotionEvent ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A move starts only when no explosion has happened and no move is running.
                    if (!reset && nBombing && nMove) {
                        moveIcon()
                        touchCnt++;
                    } else if (reset) {
                        handVibrator?.cancel()
                        //ads intent
                        interstitialAdCnt++
                        intent.putExtra("interstitialAdCnt", interstitialAdCnt)
                        // finish and then startActivity with the same intent relaunches the game
                        // with fresh state and the updated count.
                        finish()    //액티비티 완전 파괴
                        startActivity(intent)
                        reset = false
                    }
                }
            }
            return@setOnTouchListener true
        }


    }


    /**
     * Picks a step in pixels and animates sim and spark down by it, while the burning guideline
     * jumps by the same amount with zero duration. The guideline's y is read again when the sim
     * animation ends, so the next call starts from the new position.
     */
    private fun moveIcon() {
        var isShake: Boolean = false
        var jump = 0.0


        var randomJump: Double = Math.random() * 35 + 1
        // randomJump lies in [1, 36). An integer part of 10, 20 or 30 moves the fuse the whole
        // distance between the two guidelines. Example: randomJump 20.4 with burning at 300 and
        // boom at 900 gives jump 600, which puts the guideline at 900, and the explosion follows.
        if (randomJump.toInt() % 10 == 0) {
            Log.d("%9", randomJump.toString())
            jump =
                (findViewById<Guideline>(R.id.guidelineBoom).y.toInt() - findViewById<Guideline>(R.id.guidelineBurning).y.toInt()).toDouble()
            isShake = true
        } else if ((findViewById<ImageView>(R.id.sim).y) < findViewById<Guideline>(R.id.guidelineBoom).y.toInt() - findViewById<Guideline>(
                R.id.guidelineBurning
            ).y.toInt() - 25 && randomJump.toInt() % 9 == 0
        ) {
            Log.d("%8", randomJump.toString())
            jump =
                (findViewById<Guideline>(R.id.guidelineBoom).y.toInt() - findViewById<Guideline>(R.id.guidelineBurning).y.toInt()).toDouble()
            jump = jump - 25.0 //보정값
            isShake = true

        } else {
            jump = randomJump; isShake = false
        }
        Log.d("ramdom", randomJump.toString())
        Log.d("simY", findViewById<ImageView>(R.id.sim).y.toString())
        Log.d("sparky", findViewById<ImageView>(R.id.spark).y.toString())
        Log.d("bombY", findViewById<ImageView>(R.id.bomb).y.toString())
        Log.d("buttonY", findViewById<ImageView>(R.id.play_btn).y.toString())
        Log.d(
            "guidelineBurning",
            findViewById<Guideline>(R.id.guidelineBurning).y.toString()
        )
        Log.d("guidelineBoom", findViewById<Guideline>(R.id.guidelineBoom).y.toString())
        Log.d(
            "guidelineShakeLvl1",
            findViewById<Guideline>(R.id.guidelineShakeLvl1).y.toString()
        )
        Log.d(
            "guidelineShakeLvl2",
            findViewById<Guideline>(R.id.guidelineShakeLvl2).y.toString()
        )



        // A shake move lasts 1200 ms and swaps the background while it runs. Setting
        // handShakeLevel to 1 first means animCustom never starts handShake1 afterwards and only
        // checks for level 2.
        if (isShake) {
            handShakeLevel = 1
            //sim animation
            findViewById<ImageView>(R.id.sim).animate().y(
                findViewById<ImageView>(R.id.sim).y + jump.toFloat()
            ).setDuration(1200L).setListener(object : Animator.AnimatorListener {
                // Blocks new presses, swaps the ticking clock for the burning sound and stops the
                // hand vibration while the fuse moves.
                override fun onAnimationStart(animation: Animator?) {
                    nMove = false
                    findViewById<ConstraintLayout>(R.id.bg).setBackgroundResource(R.drawable.bg_02)
                    // After stop() a MediaPlayer can't start until it is prepared again, so every
                    // stop in this class is followed by prepareAsync to allow the next start.
                    if (clockMedia?.isPlaying == true) {
                        clockMedia?.stop()
                        clockMedia?.prepareAsync()
                    }

                    burningMedia?.start()
                    //진동 cancel
                    handVibrator?.cancel()
                    findViewById<ImageView>(R.id.play_btn).setImageResource(R.drawable.burning_btn)
                }

                // By now the zero-duration guideline move has finished, so vibrate and animCustom
                // get the guideline's new y.
                override fun onAnimationEnd(animation: Animator?) {
                    findViewById<ConstraintLayout>(R.id.bg).setBackgroundResource(R.drawable.bg)
                    if (burningMedia?.isPlaying == true) {
                        burningMedia?.stop()
                        burningMedia?.prepareAsync()
                    }
                    if (!mediaStop) {
                        clockMedia?.start()
                        vibrate(findViewById<Guideline>(R.id.guidelineBurning).y)
                        animCustom(findViewById<Guideline>(R.id.guidelineBurning).y)
                    }
                    nMove = true

                    // Below boom the button goes back to play. At or past boom it keeps the
                    // burning image until the delayed explosion step shows replay.
                    if (findViewById<Guideline>(R.id.guidelineBurning).y < findViewById<Guideline>(
                            R.id.guidelineBoom
                        ).y.toInt()
                    ) {
                        findViewById<ImageView>(R.id.play_btn).setImageResource(
                            R.drawable.play_btn
                        )

                    }
                }

                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {}
            }).start()

            //spark animation
            findViewById<ImageView>(R.id.spark).animate().y(
                findViewById<ImageView>(R.id.spark).y + jump.toFloat()
            ).setDuration(1200L).start()

            //guideline animation
            findViewById<Guideline>(R.id.guidelineBurning).animate().y(
                findViewById<Guideline>(R.id.guidelineBurning).y + jump.toFloat()
            ).setDuration(0).start()

        } else {
            // The plain move takes 1000 ms and keeps the background; its listener otherwise does
            // the same work as the shake branch.
            findViewById<ImageView>(R.id.sim).animate().y(
                findViewById<ImageView>(R.id.sim).y + jump.toFloat()
            ).setDuration(1000L).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    nMove = false
                    if (clockMedia?.isPlaying == true) {
                        clockMedia?.stop()
                        clockMedia?.prepareAsync()
                    }
                    burningMedia?.start()
                    handVibrator?.cancel()
                    findViewById<ImageView>(R.id.play_btn).setImageResource(R.drawable.burning_btn)
                }

                override fun onAnimationEnd(animation: Animator?) {

                    if (burningMedia?.isPlaying == true) {
                        burningMedia?.stop()
                        burningMedia?.prepareAsync()
                    }
                    if (!mediaStop) {
                        clockMedia?.start()
                        vibrate(findViewById<Guideline>(R.id.guidelineBurning).y)
                        animCustom(findViewById<Guideline>(R.id.guidelineBurning).y)
                    }
                    nMove = true

                    if (findViewById<Guideline>(R.id.guidelineBurning).y < findViewById<Guideline>(
                            R.id.guidelineBoom
                        ).y.toInt()
                    ) {
                        findViewById<ImageView>(R.id.play_btn).setImageResource(
                            R.drawable.play_btn
                        )

                    }
                }

                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {}
            }).start()


            //spark animation
            findViewById<ImageView>(R.id.spark).animate().y(
                findViewById<ImageView>(R.id.spark).y + jump.toFloat()
            ).setDuration(1000L).start()
            //guideline animation
            findViewById<Guideline>(R.id.guidelineBurning).animate().y(
                findViewById<Guideline>(R.id.guidelineBurning).y + jump.toFloat()
            ).setDuration(0).start()

        }


    }

    /**
     * Takes the burning guideline's y and either starts the explosion or raises the hand shake by
     * one stage.
     */
    private fun animCustom(y: Float) {

        //TERMINATE
        if (y >= findViewById<Guideline>(R.id.guidelineBoom).y.toInt()) {
            if (clockMedia?.isPlaying == true) {
                clockMedia?.stop()
                clockMedia?.prepareAsync()
            }
            bombMedia?.start()
            nBombing = false

            // The runnable clears the shake animations, hides fuse and spark, shows the blast and
            // shakes the board. It sets reset only at the end, so a replay press isn't accepted
            // before the blast is shown.
            handler.postDelayed(Runnable {
                //spark stop
                anim?.stop()
                //======================animation stop================
                findViewById<ImageView>(R.id.bomb).clearAnimation()
                findViewById<ImageView>(R.id.sim).clearAnimation()
                findViewById<ImageView>(R.id.spark).clearAnimation()
                //==================================================
                findViewById<ImageView>(R.id.sim).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.bomb).setImageResource(R.drawable.boom)

                findViewById<ImageView>(R.id.spark).visibility = View.INVISIBLE

                //전체애니메이션
                phoneVibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                // One 500 ms buzz for the blast, separate from the looping hand vibration.
                phoneVibrator?.vibrate(500)
                findViewById<ConstraintLayout>(R.id.bg).startAnimation(bgShake)
                findViewById<ImageView>(R.id.play_btn).setImageResource(R.drawable.replay)
                reset = true

            }, 700)

        } else {
            //handShake2
            if (y > findViewById<Guideline>(R.id.guidelineShakeLvl2).y.toInt() && handShakeLevel == 1) {
                // Stops the first-stage animation before the stronger one replaces it on the same
                // three views.
                handShake1?.cancel()
                handShakeLevel = 2
                Log.d("handshake222", y.toString())
                findViewById<ImageView>(R.id.bomb).startAnimation(handShake2)
                findViewById<ImageView>(R.id.sim).startAnimation(handShake2)
                findViewById<ImageView>(R.id.spark).startAnimation(handShake2)
                //handShake1
            } else if (y > findViewById<Guideline>(R.id.guidelineShakeLvl1).y.toInt() && handShakeLevel == 0) {
                handShakeLevel = 1
                Log.d("handshake111", y.toString())

                findViewById<ImageView>(R.id.bomb).startAnimation(handShake1)
                findViewById<ImageView>(R.id.sim).startAnimation(handShake1)
                findViewById<ImageView>(R.id.spark).startAnimation(handShake1)
            }
        }
    }

    /**
     * Chooses the looping hand vibration for the guideline's y. Nothing runs at or past boom, the
     * faster pattern plays past level 2, the slower one past level 1, and nothing new starts above
     * level 1.
     */
    private fun vibrate(y: Float) {
        //vibrate cancel
        if (y >= findViewById<Guideline>(R.id.guidelineBoom).y.toInt()) {
            handVibrator?.cancel()
            //vibrate
        } else if (y > findViewById<Guideline>(R.id.guidelineShakeLvl2).y.toInt()) {
            // Pattern is wait 0, vibrate 100 ms, pause 100 ms. Repeat index 0 loops it until
            // handVibrator.cancel(). Level 1 below pauses 300 ms, so pulses come faster nearer the
            // bomb.
            var pt: LongArray = longArrayOf(0L, 100L, 100L)
            // handVibrator is replaced on every call, so a cancel only reaches the latest one.
            handVibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            handVibrator?.vibrate(pt, 0)
        } else if (y > findViewById<Guideline>(R.id.guidelineShakeLvl1).y.toInt()) {
            var pt: LongArray = longArrayOf(0L, 100L, 300L)
            handVibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            handVibrator?.vibrate(pt, 0)
        }

    }

    override fun onResume() {
        super.onResume()
        Log.d("order", "onResume")
        mediaStop = false
        // Both guidelines read 0 before the first layout pass. This skips the first resume and
        // restores the clock, vibration and shake only after a real pause.
        if (findViewById<Guideline>(R.id.guidelineBurning).y.toInt() != 0 && findViewById<Guideline>(
                R.id.guidelineBoom
            ).y.toInt() != 0
        ) {
            // After an explosion nBombing stays false, so resuming doesn't restart the clock or
            // the hand vibration.
            if (nBombing) {
                // During a move the clock stays stopped; the move's end starts it.
                if (nMove) {
                    clockMedia?.start()
                }
                vibrate(findViewById<Guideline>(R.id.guidelineBurning).y)
                animCustom(findViewById<Guideline>(R.id.guidelineBurning).y)
            }
        }
    }

    /**
     * Sets mediaStop and silences the hand vibration and all three players. The players are
     * stopped and prepared again but kept, so onResume can start the clock again.
     */
    override fun onPause() {
        Log.d("order", "onPause")
        super.onPause()

        mediaStop = true

        handVibrator?.cancel()
        if (clockMedia?.isPlaying == true) {
            clockMedia?.stop()
            clockMedia?.prepareAsync()
        }
        if (bombMedia?.isPlaying == true) {
            bombMedia?.stop()
            bombMedia?.prepareAsync()
        }
        if (burningMedia?.isPlaying == true) {
            burningMedia?.stop()
            burningMedia?.prepareAsync()
        }


    }

    /**
     * Repeats onPause's work; players that are already stopped fail their isPlaying checks and are
     * left as they are.
     */
    override fun onStop() {
        super.onStop()
        Log.d("order", "onStop")

        mediaStop = true

        handVibrator?.cancel()

        if (clockMedia?.isPlaying == true) {
            clockMedia?.stop()
            clockMedia?.prepareAsync()
        }
        if (bombMedia?.isPlaying == true) {
            bombMedia?.stop()
            bombMedia?.prepareAsync()
        }
        if (burningMedia?.isPlaying == true) {
            burningMedia?.stop()
            burningMedia?.prepareAsync()
        }



    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Unlike pause and stop, this releases the players instead of preparing them again.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("order", "onDestroy")

        mediaStop = true

        handVibrator?.cancel()
        // A finished activity doesn't explode any more.
        handler.removeCallbacksAndMessages(null)
        if (clockMedia?.isPlaying == true) {
            clockMedia?.stop()
        }
        if (bombMedia?.isPlaying == true) {
            bombMedia?.stop()
        }
        if (burningMedia?.isPlaying == true) {
            burningMedia?.stop()
        }
        // Released players must not be touched again, e.g. by a move that ends after this.
        clockMedia?.release()
        clockMedia = null
        bombMedia?.release()
        bombMedia = null
        burningMedia?.release()
        burningMedia = null




    }

}
