// Stand-in for wseemann.media.FFmpegMediaPlayer (an FFmpeg-based media player, in a fork with ICY titles and restreaming): it
// opens the source for real (HTTP with "Icy-MetaData: 1", or a file descriptor range), prepares when the answer is audio,
// reads it at the stream's bit rate while playing, reports each new ICY StreamTitle as MEDIA_INFO_METADATA_UPDATE, and can
// relay the audio to clients of a loopback server (setDataSource(url, true), getServerAddress()). The sound goes nowhere.
// Listeners are called on the looper of the thread that made the player (the main looper if it has none).
package wseemann.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegMediaPlayer {

    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    private static final String TAG = "FFmpegMediaPlayer";
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /** 128 kbit/s, when the source tells nothing better. */
    private static final int DEFAULT_BYTES_PER_SECOND = 16000;
    /** How far ahead of the playing position the source is read. */
    private static final long READ_AHEAD_MILLIS = 1000;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final AtomicInteger sAudioSessionIds = new AtomicInteger();

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(FFmpegMediaPlayer mp);
    }

    private final Handler mHandler;
    private final int mAudioSessionId = sAudioSessionIds.incrementAndGet();
    private final List<OutputStream> mRestreamClients = new CopyOnWriteArrayList<>();
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;

    private String mUrl;
    private FileDescriptor mFd;
    private long mFdOffset;
    private long mFdLength;
    private boolean mRestream;
    private ServerSocket mServer;
    private volatile String mContentType = "audio/mpeg";
    /** Each prepare, stop and reset starts a new generation; a reader of an older one ends. */
    private volatile int mGeneration;
    private volatile boolean mPrepared;
    private volatile String mIcyMetadata;
    private volatile int mDuration;
    private volatile int mBytesPerSecond = DEFAULT_BYTES_PER_SECOND;
    // The playing position is mPositionMillis plus the wall-clock time since mStartedAt while playing.
    private boolean mPlaying;
    private long mPositionMillis;
    private long mStartedAt;

    public FFmpegMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setDataSource(String path) throws IOException {
        setDataSource(path, false);
    }

    /**
     * With restream, the audio read is also served on a loopback address (getServerAddress).
     */
    public void setDataSource(String path, boolean restream) throws IOException {
        mUrl = path;
        mFd = null;
        mRestream = restream;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mFd = fd;
        mFdOffset = offset;
        mFdLength = length;
        mUrl = null;
    }

    public void prepareAsync() {
        final int generation = ++mGeneration;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(generation);
            }
        }, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void start() {
        if (!mPrepared) {
            Log.w(TAG, "start called before the player was prepared");
            return;
        }
        if (!mPlaying) {
            mPlaying = true;
            mStartedAt = now();
            notifyAll();
        }
    }

    public synchronized void pause() {
        if (mPlaying) {
            mPositionMillis = position();
            mPlaying = false;
        }
    }

    /**
     * Stops reading; a new prepare is needed to play again.
     */
    public synchronized void stop() {
        pause();
        mPrepared = false;
        mGeneration++;
        notifyAll();
    }

    public synchronized void reset() {
        stop();
        mUrl = null;
        mFd = null;
        mIcyMetadata = null;
        mDuration = 0;
        mPositionMillis = 0;
        mBytesPerSecond = DEFAULT_BYTES_PER_SECOND;
        closeServer();
    }

    /**
     * Here release only resets and drops the listeners, so the object still accepts a new source
     * and prepare afterwards; FFmpegMediaPlayer, like Android's MediaPlayer, frees its native
     * player on release and cannot be used again.
     */
    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    public synchronized int getCurrentPosition() {
        long position = position();
        return (int) (mDuration > 0 ? Math.min(position, mDuration) : position);
    }

    /**
     * Milliseconds; 0 for a live stream.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * This stub only moves the position clock and never repositions the source, so reading goes on
     * from the same byte and a jump ahead just lets pump read faster until it catches up;
     * FFmpegMediaPlayer seeks within the media itself.
     */
    public synchronized void seekTo(int msec) {
        mPositionMillis = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
        mStartedAt = now();
        notifyAll();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(FFmpegMediaPlayer.this);
                }
            }
        });
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // no sound is made, so there is nothing to turn up or down
    }

    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    /**
     * The last ICY StreamTitle, or null before the first one.
     */
    public String getIcyMetadata() {
        return mIcyMetadata;
    }

    /**
     * The address where the restreamed audio is served, or null when not restreaming.
     */
    public synchronized String getServerAddress() {
        if (!mRestream) {
            return null;
        }
        if (mServer == null) {
            try {
                final ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
                mServer = server;
                Thread acceptor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acceptClients(server);
                    }
                }, TAG + " restream");
                acceptor.setDaemon(true);
                acceptor.start();
            } catch (IOException e) {
                Log.e(TAG, "cannot open the restream server", e);
                return null;
            }
        }
        return "http://" + mServer.getInetAddress().getHostAddress() + ":" + mServer.getLocalPort() + "/";
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Opens the source, prepares, then reads it paced by the playing position until it ends.
     */
    private void read(final int generation) {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            long length;
            int metaInt = 0;
            if (mFd != null) {
                FileInputStream file = new FileInputStream(mFd);
                file.getChannel().position(mFdOffset);
                in = new BufferedInputStream(file);
                length = mFdLength;
            } else {
                // Only HTTP and HTTPS are read in this stub: any other scheme throws here, and a
                // plain file path already fails in new URL, both ending as MEDIA_ERROR_IO, while
                // FFmpegMediaPlayer opens local paths and the other protocols FFmpeg supports.
                URLConnection urlConnection = new URL(mUrl).openConnection();
                if (!(urlConnection instanceof HttpURLConnection)) {
                    throw new IOException("unsupported protocol: " + mUrl);
                }
                connection = (HttpURLConnection) urlConnection;
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                String type = connection.getContentType();
                if (code / 100 != 2 || !isAudio(type, metaInt > 0 || connection.getHeaderField("icy-name") != null)) {
                    Log.w(TAG, mUrl + " answered " + code + " " + type);
                    postError(generation, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                    return;
                }
                if (type != null) {
                    mContentType = type;
                }
                int kbps = connection.getHeaderFieldInt("icy-br", 0);
                if (kbps > 0) {
                    mBytesPerSecond = kbps * 125;
                }
                // An ICY stream is live; otherwise its length gives the duration.
                length = metaInt > 0 ? -1 : connection.getContentLengthLong();
                in = new BufferedInputStream(connection.getInputStream());
            }
            if (mBytesPerSecond == DEFAULT_BYTES_PER_SECOND) {
                mBytesPerSecond = probeBytesPerSecond(in, metaInt > 0 ? Math.min(metaInt, 8192) : 8192);
            }
            // The duration here is estimated from the byte length and the bit rate, e.g. 4,800,000
            // bytes at 16000 bytes per second gives 300000 ms, whereas the real player takes it
            // from the decoded media.
            mDuration = length > 0 ? (int) (length * 1000 / mBytesPerSecond) : 0;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation == mGeneration) {
                        mPrepared = true;
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                        }
                    }
                }
            });
            pump(generation, in, metaInt, length);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + (mUrl != null ? mUrl : "the file"), e);
            postError(generation, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // already closed
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void pump(final int generation, InputStream in, int metaInt, long length) throws IOException {
        byte[] buffer = new byte[4096];
        long audioBytes = 0;
        int untilMetadata = metaInt;
        int buffered = -1;
        while (length < 0 || audioBytes < length) {
            long allowed;
            synchronized (this) {
                while (generation == mGeneration && (!mPlaying || audioBytes >= allowedBytes())) {
                    waitAWhile();
                }
                if (generation != mGeneration) {
                    return;
                }
                allowed = allowedBytes() - audioBytes;
            }
            int want = (int) Math.min(buffer.length, allowed);
            if (metaInt > 0) {
                want = Math.min(want, untilMetadata);
            }
            if (length >= 0) {
                want = (int) Math.min(want, length - audioBytes);
            }
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                break;
            }
            audioBytes += n;
            relay(buffer, n);
            if (length > 0 && audioBytes * 100 / length != buffered) {
                buffered = (int) (audioBytes * 100 / length);
                postBufferingUpdate(generation, buffered);
            }
            if (metaInt > 0 && (untilMetadata -= n) == 0) {
                readMetadata(generation, in);
                untilMetadata = metaInt;
            }
        }
        // The source has ended: restream clients get the end of their answer, and playing goes on
        // until the position reaches what was read.
        closeClients();
        synchronized (this) {
            while (generation == mGeneration && (!mPlaying || position() < audioBytes * 1000 / mBytesPerSecond)) {
                waitAWhile();
            }
            if (generation != mGeneration) {
                return;
            }
            mPositionMillis = position();
            mPlaying = false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(FFmpegMediaPlayer.this);
                }
            }
        });
    }

    /**
     * An ICY metadata block: a length byte (in 16-byte units), then text such as
     * "StreamTitle='Artist - Title';".
     */
    private void readMetadata(final int generation, InputStream in) throws IOException {
        int units = in.read();
        if (units <= 0) {
            return;
        }
        byte[] block = new byte[units * 16];
        for (int read = 0; read < block.length; ) {
            int n = in.read(block, read, block.length - read);
            if (n < 0) {
                throw new IOException("the stream ended inside its metadata");
            }
            read += n;
        }
        String text = new String(block, StandardCharsets.UTF_8);
        int start = text.indexOf("StreamTitle='");
        if (start < 0) {
            return;
        }
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        if (end < 0) {
            return;
        }
        String title = text.substring(start, end);
        if (!title.equals(mIcyMetadata)) {
            mIcyMetadata = title;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation == mGeneration && mOnInfoListener != null) {
                        mOnInfoListener.onInfo(FFmpegMediaPlayer.this, MEDIA_INFO_METADATA_UPDATE, 0);
                    }
                }
            });
        }
    }

    private void postBufferingUpdate(final int generation, final int percent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration && mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(FFmpegMediaPlayer.this, percent);
                }
            }
        });
    }

    /**
     * Android's rule: an error nobody handles (no listener, or it returns false) completes the
     * playback.
     */
    private void postError(final int generation, final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                synchronized (FFmpegMediaPlayer.this) {
                    pause();
                    mPrepared = false;
                }
                boolean handled = mOnErrorListener != null && mOnErrorListener.onError(FFmpegMediaPlayer.this, what, extra);
                if (!handled && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(FFmpegMediaPlayer.this);
                }
            }
        });
    }

    private static boolean isAudio(String contentType, boolean icy) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        // Playlists (.pls, .m3u) are audio types too, but they are text for a resolver, not sound.
        if (type.contains("scpls") || type.contains("mpegurl")) {
            return false;
        }
        return icy || type.startsWith("audio/") || type.startsWith("video/")
                || type.startsWith("application/ogg") || type.startsWith("application/octet-stream");
    }

    /**
     * The bit rate of the first MPEG layer III frame header, after any ID3v2 tag.
     */
    private static int probeBytesPerSecond(InputStream in, int limit) throws IOException {
        byte[] head = new byte[limit];
        in.mark(limit);
        int n = 0;
        for (int r; n < limit && (r = in.read(head, n, limit - n)) > 0; ) {
            n += r;
        }
        in.reset();
        int i = 0;
        if (n >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            i = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        }
        for (; i + 2 < n; i++) {
            if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe0) == 0xe0 && ((head[i + 1] >> 1) & 3) == 1) {
                int index = (head[i + 2] >> 4) & 0xf;
                if (index > 0 && index < 15) {
                    return (((head[i + 1] >> 3) & 3) == 3 ? MPEG1_LAYER3_KBPS[index] : MPEG2_LAYER3_KBPS[index]) * 125;
                }
            }
        }
        return DEFAULT_BYTES_PER_SECOND;
    }

    private void acceptClients(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + mContentType + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                mRestreamClients.add(out);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void relay(byte[] buffer, int length) {
        for (OutputStream client : mRestreamClients) {
            try {
                client.write(buffer, 0, length);
            } catch (IOException e) {
                mRestreamClients.remove(client);
            }
        }
    }

    private synchronized void closeServer() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException e) {
            // already closed
        }
        mServer = null;
        closeClients();
    }

    private void closeClients() {
        for (OutputStream client : mRestreamClients) {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
        mRestreamClients.clear();
    }

    /** Called holding the lock. */
    private long allowedBytes() {
        return (position() + READ_AHEAD_MILLIS) * mBytesPerSecond / 1000;
    }

    /** Called holding the lock. */
    private long position() {
        return mPositionMillis + (mPlaying ? now() - mStartedAt : 0);
    }

    /** Called holding the lock. */
    private void waitAWhile() {
        try {
            wait(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }
}
