/*
 * Hosts the reader canvas: startApp shows it on first start and only resumes it after a pause;
 * destroyApp saves the reading state and ends its key-repeat loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Alkitab extends MIDlet {
    
	public Display display;
	public BibleCanvas canvas;
	public boolean paused = false;
    
	public Alkitab() {
		this.canvas = new BibleCanvas(this);
		this.display = Display.getDisplay(this);
	}
	
    
    public void startApp() {
			// Set by pauseApp, so a restart redraws instead of showing the canvas again.
			if (paused) {
				System.out.println("jdoe === resume to startApp()");
				paused = false;
				canvas.onResume();
				return;
			}
			System.out.println("jdoe === init start");
			display.setCurrent(canvas);
    }
    

    public void pauseApp() {
			paused = true;
			System.out.println("jdoe === pauseApp()");
    }
    
    
    public void destroyApp (boolean unconditional) {
			canvas.saveState();
			canvas.exiting = true;
		}

}
