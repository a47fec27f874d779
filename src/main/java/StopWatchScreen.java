/*
 * Runs a stopwatch (mode 0) and a countdown timer (other modes) on one canvas, keeping all times
 * in hundredths of a second. start() launches a background thread that updates the shared timing
 * fields under the object's monitor, repaints, and waits 10 ms between ticks. Key presses and
 * commands start, stop, request laps or reset, and reset ends that thread by clearing ticker.
 * Painting redraws only the fields that change, each by clipping to its rectangle and redrawing
 * the background behind it first. Laps are stored as durations, and the running total is the
 * current time minus a base that moves forward by every pause.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StopWatchScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * Top-left {x, y} screen coordinates of each drawn element; positions up to diskPos belong to
	 * the stopwatch layout, the rest to the timer.
	 */
	private static final int[] lastLapPos = new int[]{80, 92};
	private static final int[] lapTimePos = new int[]{55, 114};
	private static final int[] totalTimePos = new int[]{55, 150};
	private static final int[] miniWatchPos = new int[]{175, 168};
	private static final int[] lapCountPos = new int[]{55, 92};
	private static final int[] panel2Pos = new int[]{52, 84};
	private static final int[] panel1Pos = new int[]{175, 92};
	private static final int[] diskPos = new int[]{184, 62};
	private static final int[] timerTotalPos = new int[]{72, 102};

	private static final int[] timerRemainPos = new int[]{72, 137};
	private static final int[] timerPanelPos = new int[]{160, 102};
	private static final int[] flashPos = new int[]{62, 157};
	private static final int[] timerMiniWatchPos = new int[]{160, 155};
	/**
	 * run() loops only while this field still refers to its own thread, so setting it to null or
	 * replacing it ends the old loop.
	 */
	private Thread ticker = null;
	private StopWatch stopWatch = null;
	public int mode = 0;
	private Vector laps;
	/**
	 * Set by the key handler and consumed by the ticker thread, which records the lap at its next
	 * tick rather than at the key press.
	 */
	private boolean lapRequested = false;
	/**
	 * Counts 0 to 15 while running; halved, it selects one of eight 9-pixel frames in the mini
	 * watch strip.
	 */
	private int blinkPhase = 0;
	/**
	 * False until the ticker handles the first tick after a start or resume, which sets or shifts
	 * the time bases.
	 */
	private boolean segmentStarted = false;
	/**
	 * Moment from which the total is counted; each pause moves it forward by the pause length so
	 * paused time is excluded. Zero means not started since the last reset.
	 */
	private long elapsedBase = 0L;
	private boolean stopped = true;
	/**
	 * Pause moment, captured by the first tick after stop(); zero means not yet captured.
	 */
	private long pausedAt = 0L;
	private long currentTime = 0L;
	private long lapStart = 0L;
	private int lapCount = 1;
	private Date startDate;
	private long timerDuration = 0L;
	/**
	 * Shown in the stopwatch title as titleOffset + 1.
	 */
	private long titleOffset = 0L;
	public DigitFont bigFont;
	public DigitFont smallFont;
	public BitmapFont labelFont;
	public Image background = null;
	private Image miniWatchImage;
	private Image panel2Image;
	private Image panel1Image;
	private Image timerPanel1Image;
	private Image timerPanel2Image;
	private Image diskImage;
	public Command doneCommand;
	public Command resetCommand;
	public Command lapCommand;
	public String title = "";
	private int watchNumber = 0;
	private boolean panelDrawn = false;
	private boolean showDisk = false;
	/**
	 * -1 forces the next paint to redraw these fields; showNotify and reset restore it.
	 */
	private int displayedLapCount = -1;
	private long displayedLastLap = -1L;
	/**
	 * Clip widths for the time fields, measured in reset from the full time template.
	 */
	private int lastLapWidth;
	private int timeWidth;
	/**
	 * One-shot vibration flags for the countdown, replaced with fresh all-false arrays by reset.
	 */
	private boolean[] finalSecondsVibrated = {false, false, false, false, false};
	private boolean[] timeUpVibrated = {false, false, false, false, false, false};
	private Settings settings;

	public StopWatchScreen(StopWatch stopWatch, int watchNumber) {
		this.stopWatch = stopWatch;
		this.watchNumber = watchNumber;
		this.settings = new Settings();
		this.doneCommand = new Command("Done", Command.SCREEN, 0);
		this.resetCommand = new Command("Reset", Command.BACK, 0);
		this.lapCommand = new Command("New Lap", Command.BACK, 0);
		this.addCommand(this.doneCommand);
		this.addCommand(this.resetCommand);
		this.setCommandListener(this);
		this.bigFont = new DigitFont("digits5");
		this.smallFont = new DigitFont("digits3");
		this.labelFont = new BitmapFont("normal_font");
		this.ticker = null;
		this.laps = new Vector();
		this.segmentStarted = false;
		this.stopped = true;
		this.pausedAt = this.elapsedBase = 0L;
		this.mode = 0;
		this.startDate = new Date();
		this.loadImages();
	}

	private void loadImages(){
		try {
			background = Image.createImage("/watch_" + watchNumber + ".png");
			miniWatchImage = Image.createImage("/mini_watch.png");
			panel2Image = Image.createImage("/stopwatch_panel2.png");
			panel1Image = Image.createImage("/stopwatch_panel1.png");
			timerPanel1Image = Image.createImage("/timer_panel1.png");
			timerPanel2Image = Image.createImage("/timer_panel2.png");
			diskImage = Image.createImage("/disk.png");
		}catch (Exception e){
			e.printStackTrace();
	}
	}

	public final void releaseResources() {
		this.background = null;
		this.miniWatchImage = null;
		this.panel2Image = null;
		this.panel1Image = null;
		this.timerPanel1Image = null;
		this.timerPanel2Image = null;
		this.diskImage = null;
		this.laps = null;
		this.bigFont = null;
		this.smallFont = null;
		this.labelFont = null;
		System.gc();
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setTimerDuration(long duration) {
		// Adds 99 hundredths because the seconds display truncates: a 10 s duration (1000) is
		// stored as 1099 and reads 00:00.10 at the start. The timer stops once remaining reaches
		// 99, when the display reads 00:00.00.
		this.timerDuration = duration + 99L;
	}

	/**
	 * Collects the finished laps, the lap in progress (currentTime - lapStart) and the start date.
	 */
	public final Timing getLapData() {
		Timing timing = new Timing();

		for(int i = 0; i < this.laps.size(); ++i) {
			timing.addLap(((Long)this.laps.elementAt(i)).longValue());
		}

		timing.addLap(new Long(this.currentTime - this.lapStart));
		timing.setDate(this.startDate.getTime());
		return timing;
	}

	public final void setTitleOffset(int offset) {
		this.titleOffset = offset;
	}

	public final void reset() {
		System.out.println("Reset");
		// With ticker cleared, the running thread leaves its loop, so the next start() creates a
		// new thread and a new start date.
		this.ticker = null;
		this.removeCommand(this.lapCommand);
		this.addCommand(this.resetCommand);
		// Only a stopwatch run with time on it is recorded, and this happens before the fields
		// below are cleared, while they still hold that run.
		if (this.currentTime > 0L && this.mode == 0) {
			this.showDisk = true;
			++this.titleOffset;
			this.stopWatch.recordTiming();
		}

		// Zero here: the next stop, or the first lap, raises it to 1 before counting on.
		this.lapCount = 0;
		this.laps = new Vector();
		this.panelDrawn = false;
		this.segmentStarted = false;
		this.stopped = true;
		this.pausedAt = this.currentTime = this.elapsedBase = this.lapStart = 0L;
		this.displayedLapCount = -1;
		this.displayedLastLap = -1L;
		this.finalSecondsVibrated = new boolean[5];
		this.timeUpVibrated = new boolean[6];
		this.lastLapWidth = this.smallFont.measureText("00:00'00\"00");
		this.timeWidth = this.bigFont.measureText("00:00'00\"00");
		this.showDisk = false;
		this.repaint();
	}

	private void stop() {
		// Clearing pausedAt lets the next tick capture the pause moment and freeze currentTime.
		this.pausedAt = 0L;
		this.stopped = true;
		this.segmentStarted = false;
		if (this.lapCount == 0) {
			this.lapCount = 1;
		}

		System.out.println("Stop");
	}

	private void start() {
		this.stopped = false;
		this.segmentStarted = false;
		if (this.ticker == null) {
			System.out.println("Start");
			this.startDate = new Date();
			this.ticker = new Thread(this);
			this.ticker.start();
		} else {
			System.out.println("Resume");
			// A resume begins a new lap; run() stores the previous one when it sees segmentStarted
			// false.
			if (this.lapCount < 99) {
				++this.lapCount;
			}
		}
	}

	public final void run() {
		try {
			Thread current = Thread.currentThread();
			while (current == this.ticker) {
				// Holding the monitor keeps each tick's field updates together; wait(10) releases
				// it between ticks.
				synchronized(this) {
					try {
						// times are kept in hundredths of a second
						long now = System.currentTimeMillis() / 10L;
						if (!this.stopped) {
							this.currentTime = now;
							++this.blinkPhase;
							if (this.blinkPhase == 16) {
								this.blinkPhase = 0;
							}

							// First tick after a start or resume. Example: started at 1000, paused
							// at 1500 and resumed at 1800, this stores a lap of 500, moves
							// elapsedBase to 1300 and lapStart to 1800, so the total at 1900 reads
							// 600.
							if (!this.segmentStarted) {
								long pauseLength;
								if (this.elapsedBase > 0L) {
									this.laps.addElement(new Long(this.pausedAt - this.lapStart));
									pauseLength = this.currentTime - this.pausedAt;
									this.elapsedBase += pauseLength;
									this.lapStart = this.pausedAt + pauseLength;
								} else {
									this.elapsedBase = this.lapStart = this.currentTime;
								}

								this.segmentStarted = true;
							} else if (this.lapRequested) {
								this.laps.addElement(new Long(this.currentTime - this.lapStart));
								this.lapStart = this.currentTime;
								this.lapRequested = false;
							}

							// In mode 1 the timer halts itself once remaining is at most 99
							// hundredths, when the display shows zero seconds.
							if (this.mode == 1) {
								long remaining = this.timerDuration - (this.currentTime - this.elapsedBase);
								if (remaining <= 99L) {
									this.stop();
								}
							}
						} else if (this.pausedAt == 0L) {
							// Runs once per pause: it records the pause moment and freezes
							// currentTime so the display stops moving.
							this.currentTime = now;
							this.pausedAt = now;
						}

						this.repaint();
						this.serviceRepaints();
						this.wait(10L);
					} catch (InterruptedException e) {
					}
				}
			}

		} catch (Exception e) {
		}
	}

	public final void paint(Graphics graphics) {
		if (this.mode == 0) {
			this.drawStopwatch(graphics);
		} else {
			this.drawTimer(graphics);
		}

	}

	private void drawStopwatch(Graphics graphics) {
		graphics.setColor(0xffffff);
		// The full background, title and panels are drawn only after reset or showNotify; later
		// paints touch just the changing fields.
		if (!this.panelDrawn) {
			graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.labelFont.drawText(graphics, this.title + " (" + (this.titleOffset + 1L) + ")", 47, 60);
			graphics.drawImage(this.panel2Image, panel2Pos[0], panel2Pos[1], Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.panel1Image, panel1Pos[0], panel1Pos[1], Graphics.TOP | Graphics.LEFT);
			this.panelDrawn = true;
		}

		if (this.showDisk) {
			graphics.drawImage(this.diskImage, diskPos[0], diskPos[1], Graphics.TOP | Graphics.LEFT);
		}

		long total = this.currentTime - this.elapsedBase;
		long lap = this.currentTime - this.lapStart;
		String totalText = this.formatTime(total);
		String lapText = this.formatTime(lap);
		long lastLap = 0L;
		if (this.laps.size() > 0) {
			lastLap = ((Long)this.laps.lastElement()).longValue();
		}

		// The last lap and the lap count are redrawn only when their value differs from what is on
		// screen.
		if (this.displayedLastLap != lastLap) {
			String lastLapText = this.formatTime(lastLap);
			graphics.setClip(lastLapPos[0], lastLapPos[1], this.lastLapWidth, this.smallFont.glyphHeight);
			graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.smallFont.drawText(graphics, lastLapText, lastLapPos[0], lastLapPos[1]);
			this.displayedLastLap = lastLap;
		}

		if (this.lapCount != this.displayedLapCount) {
			String countText = Integer.toString(this.lapCount);
			// Two digits below 10, so lap 7 shows as 07.
			if (this.lapCount < 10) {
				countText = "0" + countText;
			}

			int countWidth = this.smallFont.measureText(countText);
			graphics.setClip(lapCountPos[0], lapCountPos[1], countWidth, this.smallFont.glyphHeight);
			graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.smallFont.drawText(graphics, countText, lapCountPos[0], lapCountPos[1]);
			this.displayedLapCount = this.lapCount;
		}

		// Lap and total times change every tick, so they are always redrawn.
		graphics.setClip(lapTimePos[0], lapTimePos[1], this.timeWidth, this.bigFont.glyphHeight);
		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		this.bigFont.drawText(graphics, lapText, lapTimePos[0], lapTimePos[1]);
		graphics.setClip(totalTimePos[0], totalTimePos[1], this.timeWidth, this.bigFont.glyphHeight);
		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		this.bigFont.drawText(graphics, totalText, totalTimePos[0], totalTimePos[1]);
		graphics.setClip(miniWatchPos[0], miniWatchPos[1], 9, 11);
		// Shifting the strip left by frame * 9 shows frame blinkPhase / 2 inside the 9 by 11 clip.
		graphics.drawImage(this.miniWatchImage, miniWatchPos[0] - (this.blinkPhase >> 1) * 9, miniWatchPos[1], Graphics.TOP | Graphics.LEFT);
	}

	private void drawTimer(Graphics graphics) {
		if (!this.panelDrawn) {
			graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.labelFont.drawText(graphics, "Countdown Timer", 47, 60);
			graphics.drawImage(this.timerPanel1Image, timerPanelPos[0], timerPanelPos[1], Graphics.TOP | Graphics.LEFT);
			this.panelDrawn = true;
		}

		long remaining = this.timerDuration - (this.currentTime - this.elapsedBase);
		boolean overrun = false;
		// Past zero the display counts up: remaining becomes |remaining| + 100, so 50 hundredths
		// over reads 150 and overrunSeconds is 1. Each of the first five overrun seconds vibrates
		// once, using flags 4 down to 0.
		if (remaining < 0L) {
			overrun = true;
			remaining = Math.abs(remaining) + 100L;
			long overrunSeconds = remaining / 100L;
			if (overrunSeconds < 2L && overrunSeconds >= 1L && !this.timeUpVibrated[4]) {
				this.timeUpVibrated[4] = true;
				this.stopWatch.display.vibrate(350);
			} else if (overrunSeconds < 3L && overrunSeconds >= 2L && !this.timeUpVibrated[3]) {
				this.timeUpVibrated[3] = true;
				this.stopWatch.display.vibrate(350);
			} else if (overrunSeconds < 4L && overrunSeconds >= 3L && !this.timeUpVibrated[2]) {
				this.timeUpVibrated[2] = true;
				this.stopWatch.display.vibrate(350);
			} else if (overrunSeconds < 5L && overrunSeconds >= 4L && !this.timeUpVibrated[1]) {
				this.timeUpVibrated[1] = true;
				this.stopWatch.display.vibrate(350);
			} else if (overrunSeconds < 6L && overrunSeconds >= 5L && !this.timeUpVibrated[0]) {
				this.timeUpVibrated[0] = true;
				this.stopWatch.display.vibrate(350);
			}
		} else if (remaining < 100L && !this.timeUpVibrated[5]) {
			this.timeUpVibrated[5] = true;
			this.stopWatch.display.vibrate(350);
		}

		String remainingText = this.formatCountdown(remaining);
		String durationText = this.formatCountdown(this.timerDuration);
		// Both time clips use the width of the remaining text.
		int textWidth = this.bigFont.measureText(remainingText);
		if (overrun) {
			graphics.drawImage(this.timerPanel2Image, flashPos[0], flashPos[1], Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(timerTotalPos[0], timerTotalPos[1], textWidth, this.bigFont.glyphHeight);
		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		this.bigFont.drawText(graphics, durationText, timerTotalPos[0], timerTotalPos[1]);
		graphics.setClip(timerRemainPos[0], timerRemainPos[1], textWidth, this.bigFont.glyphHeight);
		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		this.bigFont.drawText(graphics, remainingText, timerRemainPos[0], timerRemainPos[1]);
		graphics.setClip(timerMiniWatchPos[0], timerMiniWatchPos[1], 9, 11);
		// Frames are counted from the right end of the strip, so this animation steps through them
		// in the opposite direction to the stopwatch.
		graphics.drawImage(this.miniWatchImage, timerMiniWatchPos[0] - this.miniWatchImage.getWidth() + 9 + (this.blinkPhase >> 1) * 9, timerMiniWatchPos[1], Graphics.TOP | Graphics.LEFT);
		long secondsLeft = remaining / 100L;
		// The else-if chain fires at most one vibration per paint, and each flag fires only once,
		// so in the last five seconds each second vibrates once, from flag 4 at 5 s down to flag 0
		// at 1 s.
		if (secondsLeft <= 5L && !this.finalSecondsVibrated[4]) {
			this.finalSecondsVibrated[4] = true;
			this.stopWatch.display.vibrate(350);
		} else if (secondsLeft <= 4L && !this.finalSecondsVibrated[3]) {
			this.finalSecondsVibrated[3] = true;
			this.stopWatch.display.vibrate(350);
		} else if (secondsLeft <= 3L && !this.finalSecondsVibrated[2]) {
			this.finalSecondsVibrated[2] = true;
			this.stopWatch.display.vibrate(350);
		} else if (secondsLeft <= 2L && !this.finalSecondsVibrated[1]) {
			this.finalSecondsVibrated[1] = true;
			this.stopWatch.display.vibrate(350);
		} else if (secondsLeft <= 1L && !this.finalSecondsVibrated[0]) {
			this.finalSecondsVibrated[0] = true;
			this.stopWatch.display.vibrate(350);
		}

	}

	/**
	 * Splits hundredths into HH:MM'SS"hh: 367512 gives 1 hour with 7512 left, then 1 minute with
	 * 1512 left, then 15 s and 12, shown as 01:01'15"12.
	 */
	private String formatTime(long time) {
		long hours = time / 360000L;
		long minutes = (time -= hours * 360000L) / 6000L;
		long seconds = (time -= minutes * 6000L) / 100L;
		time -= seconds * 100L;
		return pad2(hours) + ":" + pad2(minutes) + "'" + pad2(seconds) + "\"" + pad2(time);
	}

	/**
	 * Same split as formatTime, but the hundredths are dropped by the division and a '.' comes
	 * before the seconds.
	 */
	private String formatCountdown(long time) {
		long hours = time / 360000L;
		long minutes = (time -= hours * 360000L) / 6000L;
		long seconds = (time -= minutes * 6000L) / 100L;
		return pad2(hours) + ":" + pad2(minutes) + "." + pad2(seconds);
	}

	/**
	 * Called when the canvas becomes visible; clearing these forces a full redraw on the next
	 * paint.
	 */
	public final void showNotify() {
		this.panelDrawn = false;
		this.displayedLapCount = -1;
		this.displayedLastLap = -1L;
	}

	/**
	 * Values of 100 or more keep all their digits.
	 */
	private static String pad2(long value) {
		return value < 10L ? "0" + value : Long.toString(value);
	}

	/**
	 * Done resets a stopwatch, which may record the run, before leaving; Reset and New Lap share
	 * one handler.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.doneCommand) {
			if (this.mode == 0) {
				this.reset();
			}

			this.stopWatch.goToMainMenu();
		} else if (command == this.resetCommand || command == this.lapCommand) {
			this.lapOrReset();
			return;
		}

	}

	/**
	 * In the stopwatch, a stopped watch resets, while a running one asks the ticker for a lap and
	 * raises the count at once, up to 99. In timer modes it only resets, only while stopped, and
	 * repaints at once.
	 */
	private void lapOrReset() {
		if (this.mode == 0) {
			if (this.stopped) {
				this.reset();
			} else if (this.lapCount < 99) {
				this.lapRequested = true;
				if (this.lapCount == 0) {
					this.lapCount = 1;
				}

				++this.lapCount;
			}
		} else if (this.stopped) {
			this.reset();
			this.repaint();
			this.serviceRepaints();
		}

	}

	/**
	 * In the stopwatch, the Reset and New Lap commands are swapped to match the new state. The
	 * timer starts only with time left, except in mode 2, which may also start at or past zero.
	 */
	private void toggle() {
		if (this.mode == 0) {
			if (this.stopped) {
				this.start();
				this.removeCommand(this.resetCommand);
				this.addCommand(this.lapCommand);
			} else {
				this.stop();
				this.removeCommand(this.lapCommand);
				this.addCommand(this.resetCommand);
			}
		} else if (this.stopped) {
			long remaining = this.timerDuration - (this.currentTime - this.elapsedBase);
			if (remaining > 0L || this.mode == 2) {
				this.start();
			}
		} else {
			this.stop();
		}

	}

	/**
	 * In every mode, key 1 or FIRE toggles start and stop, key 3 acts as lap or reset, and other
	 * keys are ignored.
	 */
	public final void keyPressed(int key) {
		if (this.mode == 0) {
			if (key != Canvas.KEY_NUM1 && this.getGameAction(key) != Canvas.FIRE) {
				if (key != Canvas.KEY_NUM3) {
					return;
				}
			} else {
				this.toggle();
				return;
			}
		} else {
			if (key != Canvas.KEY_NUM1 && this.getGameAction(key) != Canvas.FIRE) {
				if (key != Canvas.KEY_NUM3) {
					return;
				}
			} else {
				this.toggle();
				return;
			}
		}
		this.lapOrReset();
	}

}
