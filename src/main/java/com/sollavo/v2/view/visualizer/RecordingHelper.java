/*
 * Captures the microphone on a background thread into a raw PCM file, builds WAV and MP3 files
 * from it, and feeds a waveform view one peak value per sampling interval. A caller sets the path
 * and opens the file with initFile, then pairs startRecording with stopRecording, which waits for
 * the reader thread before the file is closed; release also frees the recorder. The format is
 * fixed at 44100 Hz, 16-bit mono, so every byte-level helper assumes 2 little-endian bytes per
 * sample. Rebuilding the WAV also replays its bars on the view, and the MP3 is encoded in memory
 * from that WAV.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sollavo.core.utils.Logger;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the microphone as 16-bit mono PCM into "path.pcm", hands the peak amplitude of every
 * sampling interval to the attached VisualizerView, and makes the WAV ("path.wav") and MP3
 * ("path.mp3") forms of a recording.
 */
public class RecordingHelper {

    private static final int SAMPLE_RATE = 44100;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int WAV_HEADER_SIZE = 44;
    private static final int MP3_BITRATE_KBPS = 64;

    /** True once audio of the current recording has reached its file. */
    public volatile boolean recordedBytesExists;

    private AudioRecord audioRecord;
    /**
     * Milliseconds of audio per waveform bar; record reads it once, when it sizes its chunk.
     */
    private int samplingInterval = 100;
    private VisualizerView visualizer;
    private String path;
    private OutputStream output;
    /**
     * Cleared by stopRecording to end the reading loop on the recorder thread; volatile so that
     * thread sees the change.
     */
    private volatile boolean recording;
    private Thread recordingThread;

    public RecordingHelper() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING);
        try {
            // The buffer holds at least SAMPLE_RATE / 5 = 8820 bytes, which at 2 bytes per mono
            // sample is 4410 samples, or 100 ms.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    ENCODING, Math.max(minBufferSize, SAMPLE_RATE / 5));
        } catch (IllegalArgumentException e) {
            // On failure audioRecord stays null, and isInitialized then reports false.
            Logger.logE("RecordingHelper: no audio input", e);
        }
    }

    public boolean isInitialized() {
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public void setSamplingInterval(int ms) {
        samplingInterval = ms;
    }

    public void attachVisualizer(VisualizerView visualizer) {
        this.visualizer = visualizer;
    }

    public void detachVisualizer() {
        visualizer = null;
    }

    /** The recording's path without extension. */
    public void setPath(String basePath) {
        path = basePath;
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    public int getAudioEncoder() {
        return ENCODING;
    }

    /** Opens the PCM file: a new recording, or appended to the one there. */
    public void initFile(boolean append) throws FileNotFoundException {
        // Closing first means a stream from an earlier take is not left open when a new one
        // replaces it.
        closeOutput();
        output = new BufferedOutputStream(new FileOutputStream(path + ".pcm", append));
        // Appending keeps the flag as it was, since the earlier takes in the file still count.
        if (!append) {
            recordedBytesExists = false;
        }
    }

    public void startRecording() {
        // A second start while recording does nothing, so only one reader thread runs.
        if (recording) {
            return;
        }
        audioRecord.startRecording();
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "shoutout-recorder");
        recordingThread.start();
    }

    /** Stops reading the microphone; the PCM file then holds all that was read. */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // The flag is cleared and the thread joined before the recorder stops and the file closes,
        // so the thread's last read and write finish first and never reach a closed stream.
        recording = false;
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller; the recorder is still stopped and the
            // file still closed.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        closeOutput();
    }

    public void release() {
        stopRecording();
        // Also closes a file opened by initFile when no recording ran, since stopRecording returns
        // early in that case.
        closeOutput();
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public boolean outputRecordExists() {
        // A missing file has length 0, so this is false both for no file and for an empty one.
        return new File(path + ".pcm").length() > 0;
    }

    /** Writes "path.wav" from the audio in "path" + extension (PCM, or a WAV). */
    public void generateWaveFromRecorded(String extension) throws IOException {
        writeWav(path + extension);
    }

    /** Writes "path.wav" from the trimmed PCM in pcmPath. */
    public void getCutWavAudio(String pcmPath) throws IOException {
        writeWav(pcmPath);
    }

    /** Encodes the recording's WAV ("path.wav" of the path given, whatever its extension) to its MP3. */
    public void wavToMp3(String recordingPath) throws IOException {
        int dot = recordingPath.lastIndexOf('.');
        // A dot counts as an extension only after the last separator: "/a/rec.pcm" gives "/a/rec",
        // while "/a.b/rec" stays whole.
        String base = dot > recordingPath.lastIndexOf(File.separatorChar) ? recordingPath.substring(0, dot) : recordingPath;
        byte[] pcm = readAudio(base + ".wav");
        try (OutputStream mp3 = new FileOutputStream(base + ".mp3")) {
            mp3.write(encodeMp3(pcm));
        }
    }

    private void record() {
        // With the default 100 ms: 44100 * 100 / 1000 = 4410 samples, times 2 bytes, gives 8820
        // bytes per bar.
        byte[] chunk = new byte[SAMPLE_RATE * samplingInterval / 1000 * 2];
        int filled = 0;
        while (recording) {
            // Reads into the unfilled tail of the chunk, so a short read resumes where it stopped
            // and each bar covers exactly one full chunk.
            int read = audioRecord.read(chunk, filled, chunk.length - filled);
            // A negative count is an AudioRecord error code; the loop ends and the file keeps what
            // was already written.
            if (read < 0) {
                Logger.logE("RecordingHelper: audio input failed " + read);
                break;
            }
            try {
                output.write(chunk, filled, read);
            } catch (IOException e) {
                Logger.logE("RecordingHelper: cannot write the recording", e);
                break;
            }
            recordedBytesExists |= read > 0;
            filled += read;
            if (filled == chunk.length) {
                // Copied to a local, so a detach on another thread between the check and the call
                // cannot make it null.
                VisualizerView view = visualizer;
                if (view != null) {
                    view.receive(peak(chunk, filled));
                }
                // Bytes of a last partial chunk reach the file but never get a bar.
                filled = 0;
            }
        }
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.logE("RecordingHelper: cannot close the recording", e);
            }
            output = null;
        }
    }

    /** Writes the WAV and shows its waveform again, one bar per sampling interval. */
    private void writeWav(String sourcePath) throws IOException {
        byte[] pcm = readAudio(sourcePath);
        // The WAV always goes to path + ".wav", whatever sourcePath is.
        try (OutputStream wav = new BufferedOutputStream(new FileOutputStream(path + ".wav"))) {
            wav.write(wavHeader(pcm.length, SAMPLE_RATE));
            wav.write(pcm);
        }
        if (visualizer != null) {
            visualizer.clear();
            int chunk = SAMPLE_RATE * samplingInterval / 1000 * 2;
            // Only whole chunks become bars: 20000 bytes at 8820 per chunk give 2 bars, and the
            // last 2360 bytes are left off the display.
            for (int from = 0; from + chunk <= pcm.length; from += chunk) {
                byte[] part = new byte[chunk];
                System.arraycopy(pcm, from, part, 0, chunk);
                visualizer.receive(peak(part, chunk));
            }
        }
    }

    /** The 16-bit samples of a PCM file, or of a WAV file without its header. */
    static byte[] readAudio(String sourcePath) throws IOException {
        File file = new File(sourcePath);
        // The whole file is read into memory, its length cast to int.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            for (int n = 0; n < data.length; ) {
                int read = in.read(data, n, data.length - n);
                if (read < 0) {
                    throw new IOException("Short read of " + sourcePath);
                }
                n += read;
            }
        }
        // A file starting with "RIFF" is taken to have the fixed 44-byte header that wavHeader
        // writes, and that header is skipped.
        boolean isWav = data.length >= WAV_HEADER_SIZE && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
        int from = isWav ? WAV_HEADER_SIZE : 0;
        // a whole number of samples
        int length = (data.length - from) & ~1;
        // For example, 45 bytes of PCM give 44 bytes, dropping the odd last byte.
        byte[] pcm = new byte[length];
        System.arraycopy(data, from, pcm, 0, length);
        return pcm;
    }

    /** The 44-byte header of a mono 16-bit PCM WAV file with that many bytes of samples. */
    static byte[] wavHeader(int dataLength, int sampleRate) {
        // One channel of 16 bits means 2 bytes per sample, so byteRate is 88200 at 44100 Hz. The
        // RIFF size is dataLength + 36: the 44-byte header minus the 8 bytes of "RIFF" and the
        // size itself. Every field is little-endian, and the fixed bytes give a 16-byte fmt chunk,
        // format 1 (PCM), 1 channel, block align 2 and 16 bits.
        int byteRate = sampleRate * 2;
        return new byte[]{
                'R', 'I', 'F', 'F', (byte) (dataLength + 36), (byte) ((dataLength + 36) >> 8), (byte) ((dataLength + 36) >> 16), (byte) ((dataLength + 36) >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) sampleRate, (byte) (sampleRate >> 8), (byte) (sampleRate >> 16), (byte) (sampleRate >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                2, 0, 16, 0, 'd', 'a', 't', 'a',
                (byte) dataLength, (byte) (dataLength >> 8), (byte) (dataLength >> 16), (byte) (dataLength >> 24)};
    }

    /** The largest absolute sample value of the little-endian 16-bit samples. */
    private static int peak(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so the bytes
            // 0x00, 0x80 give -32768 and a peak of 32768.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /** MP3 of the mono samples, by the LAME port jump3r (its encoder core, without javax.sound). */
    private static byte[] encodeMp3(byte[] pcm) {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // The modules refer to one another, so all are created first and then wired with
        // setModules before lame_init uses them.
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = MP3_BITRATE_KBPS;
        flags.quality = 5;
        // With the VBR tag off, and automatic ID3 tagging switched off after id3tag_init, no tag
        // is added automatically.
        flags.bWriteVbrTag = false;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        // lame_init_params applies the flags, so all of them must be set before this call.
        lame.lame_init_params(flags);

        int samples = pcm.length / 2;
        int[] frame = new int[samples];
        // Each little-endian sample is moved into the top 16 bits of an int, so 0x7FFF becomes
        // 0x7FFF0000.
        for (int i = 0; i < samples; i++) {
            // the encoder takes 32-bit samples
            frame[i] = ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) << 16;
        }
        // Output room of 1.25 times the sample count plus 14400 bytes: 44100 samples give 44100 +
        // 11025 + 14400 = 69525 bytes.
        byte[] mp3 = new byte[samples + samples / 4 + 7200 * 2];
        // The same array fills both channel arguments, matching the single channel set in the
        // flags.
        int size = lame.lame_encode_buffer_int(flags, frame, frame, samples, mp3, 0, mp3.length);
        // flush writes the encoder's remaining frames after the first size bytes, into the space
        // left.
        size += lame.lame_encode_flush(flags, mp3, size, mp3.length - size);
        lame.lame_close(flags);
        // Only the bytes actually produced are returned.
        byte[] result = new byte[size];
        System.arraycopy(mp3, 0, result, 0, size);
        return result;
    }
}
