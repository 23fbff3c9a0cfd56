package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SmokeTest {
	@Test
	void play() throws Exception {
		App.startTrial();
		long before = speaker.SpeakerMixerProvider.bytesPlayed();
		App.press(App.LEFT_SOFT);
		System.out.println("SCREEN " + App.texts(App.screen()) + " " + App.softLabels() + " " + App.midlet.running);
		Thread.sleep(1500);
		System.out.println("BYTES " + (speaker.SpeakerMixerProvider.bytesPlayed() - before));
		App.press(App.LEFT_SOFT);
		System.out.println("SCREEN " + App.softLabels() + " " + App.midlet.running);
		// sequence
		App.press(App.RIGHT_SOFT);
		System.out.println("POPUP " + App.texts(App.popup()));
		App.press(App.DOWN, App.DOWN, App.FIRE);
		System.out.println("SCREEN " + App.texts(App.screen()) + " " + App.softLabels() + " " + App.midlet.menuState);
		App.type("1");
		App.type("44#4#2");
		System.out.println("TEXT [" + App.midlet.playbackScreen.sequenceCanvas.text + "]");
	}
}
