package com.telmetec.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start of MainActivity; its name keeps it out of the normal test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStart {
    @Test
    fun start() = StartScreen.show(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "MainActivity")
}
