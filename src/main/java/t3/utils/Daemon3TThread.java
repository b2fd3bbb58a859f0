package t3.utils;

/**
 * A named daemon thread, so that background work never keeps the program from exiting.
 */
public class Daemon3TThread extends Thread {

    public Daemon3TThread(Runnable task, String name) {
        super(task, name);
        setDaemon(true);
    }
}
