package MrAn;

public final class GameThread extends Thread {
	public GameThread(Runnable target) {
		super(target);
	}
}
