import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * 게임화면을 화면에 출력하는 메인 클래스이다.
 */
public final class PuzzleMagic3 extends MIDlet {

	public Display display;
	private PuzzleCanvas canvas;
	private Thread thread = null;
	

	public PuzzleMagic3() {	
		display = Display.getDisplay(this);	
		canvas = new PuzzleCanvas(this);
	}

	public final void startApp() {		
		display.setCurrent(canvas);
				
		//Thread로 PuzzleCanvas class를 화면에 출력함
		if (thread == null) {
			// startApp can be called again after a pause, so the null check keeps a second game
			// thread from starting.
			thread = new Thread(canvas);
			thread.start();      
		}
	}

	public final void pauseApp() {
	
	}
  
	public final void destroyApp(boolean unconditional) {
		//게임 종료함
		canvas.stopped = true;
	}
}

/* end of class PuzzleMagic3 */
