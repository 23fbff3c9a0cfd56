/*
 * Stand-in for the phone's speaker. This machine has no sound device, so Java Sound offers no
 * line to play on. This provider offers one mixer whose SourceDataLine takes PCM audio and lets
 * it drain at the real rate (frames / frame rate), so the JDK's software synthesizer and
 * sequencer run at real speed. The audio itself is dropped; bytesPlayed() counts it.
 */
package speaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registers one shared mixer whose lines only keep counts: each write adds to a count of frames
 * written, and the count of frames played is worked out from System.nanoTime() at the format's
 * frame rate and capped at what was written. Free buffer space, positions, isActive and drain all
 * follow from those two counts. Each line tells the mixer when it opens and closes, so
 * getSourceLines lists the lines that are open.
 */
public class SpeakerMixerProvider extends MixerProvider {

    private static final AtomicLong BYTES = new AtomicLong();

    /** Total bytes written to any speaker line since the JVM started. */
    public static long bytesPlayed() {
        return BYTES.get();
    }

    static final Mixer.Info INFO = new Mixer.Info("Speaker stand-in", "VMetronome tests",
            "Takes audio in real time and drops it", "1.0") { };

    private static final SpeakerMixer MIXER = new SpeakerMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    static DataLine.Info lineInfo() {
        List<AudioFormat> formats = new ArrayList<AudioFormat>();
        for (int channels = 1; channels <= 2; channels++) {
            for (int bits = 8; bits <= 16; bits += 8) {
                for (int big = 0; big < 2; big++) {
                    int frame = channels * bits / 8;
                    formats.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                            bits, channels, frame, AudioSystem.NOT_SPECIFIED, big == 1));
                    formats.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED,
                            bits, channels, frame, AudioSystem.NOT_SPECIFIED, big == 1));
                }
            }
        }
        return new DataLine.Info(SourceDataLine.class, formats.toArray(new AudioFormat[0]),
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    /** What the mixer and its lines share: no controls, and no listeners are told anything. */
    abstract static class PlainLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }
        /**
         * Listeners are dropped, so no LineEvent for open, close, start or stop ever reaches them,
         * unlike Java Sound lines, which send these events to registered listeners.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** The one mixer: hands out a new speaker line for each request. */
    static final class SpeakerMixer extends PlainLine implements Mixer {
        private final DataLine.Info lineInfo = lineInfo();
        private final List<Line> open = new ArrayList<Line>();

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {lineInfo}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(lineInfo) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(lineInfo); }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("unsupported line: " + info);
            }
            AudioFormat wanted = null;
            if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
                wanted = ((DataLine.Info) info).getFormats()[0];
            }
            return new SpeakerLine(this, wanted);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public synchronized Line[] getSourceLines() { return open.toArray(new Line[0]); }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization not supported");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        synchronized void opened(Line line, boolean isOpen) {
            if (isOpen) open.add(line); else open.remove(line);
        }

        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing the mixer do nothing and isOpen always answers true, whereas a Java
         * Sound mixer keeps track of whether it has been opened or closed.
         */
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
    }

    /**
     * A line with a buffer of bufferSize bytes that empties at the format's frame rate while the
     * line runs. write() blocks while the buffer is full, as a real line does.
     */
    static final class SpeakerLine extends PlainLine implements SourceDataLine {
        private final SpeakerMixer mixer;
        private AudioFormat format;
        private int bufferSize;
        private boolean isOpen;
        private boolean running;
        private long written;     // frames written since open
        private long playedBase;  // frames played before the current run
        private long runStart;    // System.nanoTime() when the current run began

        SpeakerLine(SpeakerMixer mixer, AudioFormat wanted) {
            this.mixer = mixer;
            this.format = wanted;
        }

        public void open(AudioFormat fmt, int size) throws LineUnavailableException {
            synchronized (this) {
                if (isOpen) return;
                if (fmt == null || fmt.getFrameSize() <= 0 || fmt.getFrameRate() <= 0) {
                    throw new IllegalArgumentException("unsupported format: " + fmt);
                }
                format = fmt;
                int frame = fmt.getFrameSize();
                if (size <= 0) size = (int) (fmt.getFrameRate() / 2) * frame;
                bufferSize = Math.max(frame, size - size % frame);
                written = 0;
                playedBase = 0;
                running = false;
                isOpen = true;
            }
            mixer.opened(this, true);
        }

        public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, AudioSystem.NOT_SPECIFIED); }

        public void open() throws LineUnavailableException {
            open(format != null && format.getFrameRate() > 0 ? format
                    : new AudioFormat(44100f, 16, 2, true, false));
        }

        public void close() {
            synchronized (this) {
                if (!isOpen) return;
                isOpen = false;
                running = false;
                notifyAll();
            }
            mixer.opened(this, false);
        }

        private long played() {
            if (!running) return playedBase;
            long elapsed = System.nanoTime() - runStart;
            long frames = playedBase + (long) (elapsed / 1e9 * format.getFrameRate());
            return Math.min(frames, written);
        }

        public int write(byte[] b, int off, int len) {
            int frame = format == null ? 1 : format.getFrameSize();
            // A length that is not a whole number of frames is cut down to whole frames, so with
            // 4-byte frames a len of 10 writes 8 bytes; SourceDataLine.write in Java Sound throws
            // IllegalArgumentException for such a length instead.
            len -= len % frame;
            int done = 0;
            synchronized (this) {
                while (done < len && isOpen && !Thread.currentThread().isInterrupted()) {
                    int space = bufferSize - (int) ((written - played()) * frame);
                    if (space >= frame) {
                        int n = Math.min(len - done, space - space % frame);
                        written += n / frame;
                        done += n;
                        BYTES.addAndGet(n);
                    } else {
                        waitMillis(Math.max(1, (long) (1000.0 * (frame - space) / frame / format.getFrameRate())));
                    }
                }
            }
            return done;
        }

        private void waitMillis(long ms) {
            try {
                wait(Math.min(ms, 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void drain() {
            while (isOpen && running && played() < written && !Thread.currentThread().isInterrupted()) {
                waitMillis(1 + (long) ((written - played()) * 1000 / format.getFrameRate()));
            }
        }

        public synchronized void flush() {
            playedBase = played();
            written = playedBase;
            runStart = System.nanoTime();
            notifyAll();
        }

        public synchronized void start() {
            if (!isOpen || running) return;
            runStart = System.nanoTime();
            running = true;
            notifyAll();
        }

        public synchronized void stop() {
            if (!running) return;
            playedBase = played();
            running = false;
            notifyAll();
        }

        public synchronized boolean isRunning() { return running; }
        public synchronized boolean isActive() { return running && played() < written; }
        public synchronized AudioFormat getFormat() {
            return format != null ? format : new AudioFormat(44100f, 16, 2, true, false);
        }
        public synchronized int getBufferSize() { return bufferSize; }
        public synchronized int available() {
            return isOpen ? bufferSize - (int) ((written - played()) * format.getFrameSize()) : 0;
        }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { return isOpen ? played() : 0; }
        public synchronized long getMicrosecondPosition() {
            return isOpen ? (long) (played() * 1e6 / format.getFrameRate()) : 0;
        }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        public Line.Info getLineInfo() { return lineInfo(); }
        public synchronized boolean isOpen() { return isOpen; }
    }
}
