package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.host.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: splash, portal, the bundled game 2637 unpacked and launched on its first riddle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void firstStartPlaysTheBundledGame() throws Exception {
		AppRun.host();
		Activity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
		AppRun.show(splash, "1-splash");
		AppRun.idle(3500);
		assertTrue(splash.isFinishing());
		Activity portal = AppRun.startNext();
		assertEquals(PortalActivity.class, portal.getClass());
		AppRun.show(portal, "2-portal");
		Activity gameSplash = AppRun.startNext();
		AppRun.show(gameSplash, "3-gamesplash");
		AppRun.idle(3500);
		Activity engine = AppRun.startNext();
		assertEquals(EngineActivity.class, engine.getClass());
		AppRun.idle(1000);
		AppRun.show(engine, "4-engine");
	}
}
