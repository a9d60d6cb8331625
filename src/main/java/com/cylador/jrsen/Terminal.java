/*
 * Runs shell commands in a long-lived sh process and hands each line of its standard output to a
 * callback on the main thread. Session is a handler thread that writes commands to the process one
 * message at a time. A collector thread reads standard output and posts each line to a main-looper
 * handler, while a third thread discards the error output. Commands are sent in call order, and
 * quit sends exit before the process is destroyed.
 */
package com.cylador.jrsen;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;

public final class Terminal {
    private Session mSession;

    public static Terminal newSession(Callback callback) throws IOException {
        return new Terminal(callback);
    }

    private Terminal(Callback callback) throws IOException {
        mSession = new Session("Session-" + new Random().nextInt(), callback);
    }

    /**
     * Each command is queued as one line, and the method returns before anything is written or
     * run.
     */
    public void runCommand(String... command) {
        for (String cmd : command) {
            mSession.write(cmd);
        }
    }

    /**
     * Both messages go to the same queue, so exit is written before the QUIT message destroys the
     * process and stops the looper.
     */
    public void quit() {
        mSession.write("exit");
        mSession.quit();
    }

    public class RootDenyException extends IOException {
    }

    /**
     * Called on the main thread once per output line, with the line break removed.
     */
    public interface Callback {
        void print(Terminal terminal, String result);
    }

    /**
     * Writes happen on this handler thread; reads happen on a separate collector thread, and the
     * error output is drained on one more.
     */
    private class Session extends HandlerThread {
        Handler mMainThreadHandler;
        Handler mSessionHandler;
        Process mProcess;
        Thread mCollectThread;

        Callback mCallback;

        /**
         * Ends when the output closes or a read fails. Each line becomes a REPLY_FROM message that
         * is handled on the main looper.
         */
        Runnable mResultCollector = new Runnable() {
            @Override
            public void run() {
                final InputStream in = mProcess.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                while (true) {
                    try {
                        String result = reader.readLine();
                        if (result == null) {
                            break;
                        }
                        mMainThreadHandler.obtainMessage(MessageExchanger.REPLY_FROM, result).sendToTarget();
                    } catch (IOException ignored) {
                        break;
                    }
                }
            }
        };

        /**
         * Reads the error output to its end and drops it, so that a full pipe never blocks the
         * shell.
         */
        Runnable mErrorDrainer = new Runnable() {
            @Override
            public void run() {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));
                try {
                    while (reader.readLine() != null) {
                    }
                } catch (IOException ignored) {
                }
            }
        };

        Session(String name, Callback callback) throws IOException {
            super(name);
            // getLooper waits for the looper of a started thread, so start has to come first.
            this.start();

            mCallback = callback;
            // One handler class serves both loopers. Results posted to this handler run the
            // callback on the main thread, while writes and quit run on the session thread.
            mMainThreadHandler = new MessageExchanger(Looper.getMainLooper());
            mSessionHandler = new MessageExchanger(this.getLooper());
            mProcess = Runtime.getRuntime().exec("sh");
            mCollectThread = new Thread(mResultCollector, "CollectThread");
            mCollectThread.start();
            new Thread(mErrorDrainer, "DrainThread").start();
        }

        public void write(String command) {
            mSessionHandler.obtainMessage(MessageExchanger.WRITE_TO, command).sendToTarget();
        }

        @Override
        public boolean quit() {
            mSessionHandler.obtainMessage(MessageExchanger.QUIT).sendToTarget();
            return true;
        }

        class MessageExchanger extends Handler {
            static final int WRITE_TO = 1;
            static final int REPLY_FROM = 2;
            static final int QUIT = 3;

            public MessageExchanger(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WRITE_TO) {
                    try {
                        String cmd = (String) msg.obj;
                        final OutputStream out = mProcess.getOutputStream();
                        // The line break makes the shell execute the command, and flush pushes it
                        // out at once instead of leaving it buffered.
                        out.write((cmd + "\n").getBytes());
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == REPLY_FROM) {
                    if (mCallback != null) {
                        mCallback.print(Terminal.this, (String) msg.obj);
                    }
                } else if (msg.what == QUIT) {
                    mProcess.destroy();
                    Session.super.quit();
                }
            }
        }
    }
}
