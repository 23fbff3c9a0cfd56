package unnamed;

import com.fenvefen.vmetronome.VMetronome;

/**
 * Builds one screen per key-setup step: step 0 asks for the left soft key, step 1 for the right
 * soft key and step 2 for the clear key, or for "No clear key". Each step stores the key code in
 * the Controller and in Utils and requests menu 70 for the next step; the last step requests menu
 * 41, the trial and registration gate.
 */
public final class KeySetupWizard implements ActionHandler {
	public VMetronome metronome;
	private Controller store;
	private int step;
	private LabelItem keyItem;
	private LabelItem noClearKeyItem;
	private static final String[] PROMPTS = { "Press the left soft key", "Press the right soft key",
			"Press the clear key" };

	public final MetronomeCanvas start(Controller store, int step) {
		this.store = store;
		this.step = step;
		MetronomeCanvas screen = new MetronomeCanvas();
		LabelItem title = new LabelItem("Button Setup " + (step + 1) + "/3", 9, 1);
		title.color = 0x7777FF;
		// Flag 0x20 makes the label report any other key than digits, '*', '#', FIRE and the
		// arrows as action 2 with lastKey set.
		keyItem = new LabelItem(PROMPTS[step], 0x20 | 2, 1);
		screen.addItem(title);
		screen.addItem(new LabelItem(" ", 0, 1));
		screen.addItem(keyItem);
		noClearKeyItem = null;
		if (step == 2) {
			noClearKeyItem = new LabelItem("No clear key", 3, 1);
			screen.addItem(new LabelItem(" ", 0, 1));
			screen.addItem(noClearKeyItem);
		}
		screen.attachListener(this);
		return screen;
	}

	public final void handleAction(int event, Item item) {
		if (item == keyItem && event == 2) {
			int key = keyItem.lastKey;
			if (step == 0) {
				store.setLeftSoftKey(key);
				Utils.leftSoftKey = key;
			} else if (step == 1) {
				store.setRightSoftKey(key);
				Utils.rightSoftKey = key;
			} else {
				setClearKey(key, false);
			}
		} else if (item == noClearKeyItem && event == 1) {
			// -8 is the key that the Delete soft label sends through MetronomeCanvas.handleBack.
			setClearKey(-8, true);
		} else {
			return;
		}
		if (metronome != null) {
			metronome.newMenuRequest(step < 2 ? 70 : 41);
		}
	}

	private void setClearKey(int key, boolean noClearKey) {
		store.setClearKey(key);
		store.setNoClearKey(noClearKey);
		Utils.clearKey = key;
		Utils.noClearKey = noClearKey;
	}
}
