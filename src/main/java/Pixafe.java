import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

public class Pixafe extends Applet implements KeyListener, MouseListener {
	private static final String 
		PARAM_FILES =	"FILES",		// Durch Komma getrennte Dateinamen
		PARAM_DELAY = "TIMER",
		PARAM_PIXAFE =	"PROGRAM";

private boolean errorFlag = false;
private StringBuffer errorMsg = new StringBuffer();

private volatile Thread internalThread;

// Flag to indicate that the show should advance
private volatile boolean runFlag = true;
// Flag to indicate that no stop has been requested
private volatile boolean noStopRequested;

private int delay;
List ImageList = null;
int ImageCounter = -1;
private Image img = null;

private Button ivjButton1 = null;
private Button ivjButton2 = null;
private Button ivjButton3 = null;
private Button ivjButton4 = null;
private Button ivjButton5 = null;


/**
 * Abbruch wegen Parametertfehler
 */
public void ErrorParam (String Tag) {
		Error ("Notwendiger Parameter '"+Tag+"' nicht gesetzt.");
}

/**
 * Abbruch des Applets wegen Fehler
 */
public void Error (String Message) {
		errorFlag = true;
		// Messages are appended without a separator, so several errors show up as one joined line.
		errorMsg = errorMsg.append(Message);
		System.out.println(Message);
}


/**
 * Behandelt eine allgemeine Exception
 */
private void handleException(Throwable exception) {
	System.out.println("EXCEPTION");
	exception.printStackTrace(System.out);
}

/**
 * Schauen ob unser Programm aufruft
 */
private boolean checkPixafe() {
	try
	{
		/* per PARAMETER "Program" muss es immer gesetzt sein!!!, sonst
		   funktioniert das Applet nicht */
		String p = getParameter(PARAM_PIXAFE);

		if (p != null) {
			// The parameter is lowercased before the comparison, so any capitalisation of the
			// expected host name is accepted. Any other value, or a missing one, sets errorFlag.
			if (!"www.bildschau.example".equals(p.toLowerCase())) {
				ErrorParam(PARAM_PIXAFE);
				return false;
			}
			return true;
		}
		else {
				ErrorParam(PARAM_PIXAFE);
		}
	}
	catch (Throwable exception)
	{
		handleException(exception);
	}

	return false;
}

/**
 * Wartezeit nach Bildschirmfüllen
 */
public int getDelay() {
	
		try {
			// A missing or non-numeric TIMER value ends up in the catch, and the delay falls back
			// to 1000 ms.
			delay = (Integer.parseInt(getParameter(PARAM_DELAY)));
		}
		catch (Exception exception) {
			delay = 1000;	
		}
	return delay;
}

/**
 * Einlesen der Dateinamen
 * 
 */
public List getImageList() {
	String p = getParameter(PARAM_FILES);
	if (p == null) {
			ErrorParam(PARAM_FILES);
			return null;
	}
	
	List liste = new List(); 
	int length = p.length();
	for (int index=0; index < length; index++) {
		StringBuffer nextFile = new StringBuffer();
		// File names end at a comma or a space, so either one, or both mixed, can separate the
		// entries.
		while (p.charAt(index) != ',' && p.charAt(index) != ' ') {
			nextFile.append(p.charAt(index));
			index++;
			if (index >= length) break;
		}//while
		// Only names longer than one character are kept, so empty entries between doubled
		// separators are dropped.
		if (nextFile.length() > 1) {
			liste.add(nextFile.toString());
			System.out.println(nextFile.toString());
		}
	}//for
	
	return (liste);	
}

/**
 * Scales the image to the window, keeping its aspect ratio. It fits to height when the width then
 * fits into the window, otherwise to width.
 */
private Image ZoomIt(Image i) {

		// Warte auf inf. über das Image
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(i, 0);
		try {
			mt.waitForAll();
		} catch (InterruptedException e) {
		}
		// Fehlt das Bild oder ist es kaputt, bleibt die Größe unbekannt
		if (i.getWidth(null) == -1 || i.getHeight(null) == -1) return i;

		int windowWidth = getSize().width;
		int windowHeight = getSize().height;

		//W/H
		double ImageRate = (double) i.getWidth(null) / i.getHeight(null);
		
		//temp. Variable
		int HeightToWidth = (int) (windowHeight * ImageRate);
		int WidthToHeight = (int) (windowWidth / ImageRate);

		// Example: a 400x300 window and an 800x400 image give a rate of 2.0. Fitting to height
		// gives a width of 600, wider than the window, so it fits to width: 400x200.
		if (HeightToWidth <= windowWidth) {
			windowWidth = HeightToWidth;
			windowHeight = (int) (windowWidth / ImageRate);
		} else {
			windowHeight = WidthToHeight;
		}
		
		return (i.getScaledInstance(windowWidth, windowHeight, Image.SCALE_FAST));	
}

public void loadImage() {
		try{
			// ImageCounter must be a valid index into ImageList when this is called. Every caller
			// sets or clamps it first.
			String FileName = ImageList.getItem(ImageCounter); 
			img = getImage(new URL(getCodeBase(), FileName));
			if (img != null)
			{
				MediaTracker mt = new MediaTracker(this);

				img = ZoomIt(img);
				// The tracker watches the scaled instance, not the source image. The repaint
				// happens only after scaling has finished, so paint gets a loaded image.
				mt.addImage(img, 0);
			
				try
				{
					mt.waitForAll();
				}
				catch (InterruptedException e)
				{
				}
				repaint();	
			}
			else
			{
				Error("getImage lieferte null: " + getCodeBase() + FileName);
			}
		}
		catch (Exception exception)
		{
			handleException(exception);
		}
}

/**
 * Initialisierung
 */
public void init() {
	try {
		super.init();
			
		// On a failed check, init returns before adding buttons or reading FILES. Because
		// errorFlag is then set, start never launches the show thread and paint only shows the
		// error text.
		if (!checkPixafe()) {
			return;
		}
		
		add(getButton1(), getButton1().getName());
		add(getButton2(), getButton2().getName());
		add(getButton3(), getButton3().getName());
		add(getButton4(), getButton4().getName());
		add(getButton5(), getButton5().getName());
		
	 	addKeyListener(this);
		
		ivjButton1.addMouseListener(this);
		ivjButton2.addMouseListener(this);
		ivjButton3.addMouseListener(this);
		ivjButton4.addMouseListener(this);
		ivjButton5.addMouseListener(this);
	
		getDelay();
		
		ImageList = getImageList();
		
	} catch (Throwable ivjExc) {
		handleException(ivjExc);
	}
}

/**
 * Applet information.
 * @return java.lang.String
 */
public String[][] getParameterInfo() {
	String pinfo[][] = {
		{PARAM_FILES,	"String", "Liste der Bilddateien durch Komma getrennt"},
		{PARAM_PIXAFE,	"String", "www.bildschau.example"},
		{PARAM_DELAY, "String", "Wartezeit nach Anzeige eines Bildes in ms."}
	};
	
	return pinfo;
}
/**
 * Destroy
 */
public void destroy() {
	super.destroy();
	return;
}

/**
 * Applet information.
 * @return java.lang.String
 */
public String getAppletInfo() {

	String lSeparator = System.getProperty("line.separator");

	StringBuffer text = new StringBuffer();

	text.append("Pixafe Bildershow");
	text.append(lSeparator);
	text.append(lSeparator);
	text.append("Applet zur Anzeige von Bildern von www.bildschau.example");
	text.append(lSeparator);

	return text.toString();
	
}

/**
 * paint already fills the whole area black. Skipping the default clear in update avoids drawing
 * the background twice for each frame.
 */
public void update(Graphics g) {
	paint(g);
}

/**
 * Zeichnet das Bild zentriert im Fenster
 */
public void paint(Graphics g){
    super.paint(g); 
    
    g.setColor(Color.black);
    g.fillRect(0,0, (getSize().width), (getSize().height));         	    

    if (errorFlag) {
    	Font f = new Font("Dialog", Font.PLAIN, 18);
    	g.setFont(f);
    	g.setColor(Color.yellow);
    	g.drawString(errorMsg.toString(), 5, 50);
    	return;
    }    
    
    if (img != null) {
				// Ohne information über das Image nichts zeichnen; imageUpdate malt neu, sobald sie da ist
				if (img.getWidth(this) == -1) return;
				if (img.getHeight(this) == -1) return;
		
		    int Width = img.getWidth(null);
		    int Height = img.getHeight(null);
		
		    int windowWidth = getSize().width;
		    int windowHeight = getSize().height;
		
		    int x = (windowWidth - Width) / 2;
		    int y = (windowHeight - Height) / 2;
		
		    // If the image is larger than the window, it is pinned to the top-left corner instead
		    // of being centred at a negative offset.
		    if (x<0) x=0;	// Wenn Bild größer als fenster
		    if (y<0) y=0;	// (Zentrieren)
		
		  	g.drawImage(img, x, y, this);
    } 
}
/**
 * Stopping the Applet
 */
public void stop() {
	super.stop();
	// This only signals the loop to end and does not wait for the thread to finish.
	noStopRequested = false;
}
/**
 * Runs the main loop.
 */
public void runShow() {
       // The loop runs until stop clears noStopRequested or start hands the show to a new thread.
       // Both are checked only between sleeps, so it can take up to one full delay to end.
       while (noStopRequested && internalThread == Thread.currentThread()) {
      	if (runFlag) {
      		//Bild nachladen
      		synchronized (this) {
      		if ((ImageList.getItemCount()-1) > ImageCounter)
						ImageCounter++;
					else
						ImageCounter = 0;
					loadImage();	          	   
      		}
          try{
                 Thread.sleep(delay);
          } catch(java.lang.InterruptedException e) {
						// Restores the interrupt status that sleep cleared, so the interrupt is
						// not lost.
						Thread.currentThread().interrupt();
					}
        } else {
        	// While paused, the loop polls runFlag every 300 ms instead of busy-waiting.
        	try {
            Thread.sleep(300);
          } catch(InterruptedException e) {
						Thread.currentThread().interrupt();
					}
        }
    }
}

/**
 * Starting the applet
 */
public void start() {
	super.start();
	
	// After a parameter error, no show thread is started, which leaves the error text on screen.
	if (errorFlag) { 
		return;
	}
		
  Runnable runner = new Runnable() {
         public void run() {
              try {
                 runShow();
              } catch ( Exception e ) {
                 System.out.println ( "Exception in Runnable "+e.getMessage() );
              }
          }
      };
  
      // The flag must be true before the thread starts, otherwise runShow would exit immediately.
      noStopRequested = true;
      internalThread = new Thread( runner, "pixafe Bildershow" );
      internalThread.start();
	return;
}

/**
 * Return the Button1 property value.
 * @return java.awt.Button
 */
private Button getButton1() {
	if (ivjButton1 == null) {
		try {
			ivjButton1 = new java.awt.Button();
			ivjButton1.setName("Button1");
			ivjButton1.setLabel(" start ");
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjButton1;
}
/**
 * Return the Button2 property value.
 * @return java.awt.Button
 */
private Button getButton2() {
	if (ivjButton2 == null) {
		try {
			ivjButton2 = new java.awt.Button();
			ivjButton2.setName("Button2");
			ivjButton2.setLabel(" zurück ");
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjButton2;
}
/**
 * Return the Button3 property value.
 * @return java.awt.Button
 */
private Button getButton3() {
	if (ivjButton3 == null) {
		try {
			ivjButton3 = new java.awt.Button();
			ivjButton3.setName("Button3");
			ivjButton3.setLabel(" stop ");
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjButton3;
}
/**
 * Return the Button4 property value.
 * @return java.awt.Button
 */
private Button getButton4() {
	if (ivjButton4 == null) {
		try {
			ivjButton4 = new java.awt.Button();
			ivjButton4.setName("Button4");
			ivjButton4.setLabel(" vor ");
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjButton4;
}
/**
 * Return the Button5 property value.
 * @return java.awt.Button
 */
private Button getButton5() {
	if (ivjButton5 == null) {
		try {
			ivjButton5 = new java.awt.Button();
			ivjButton5.setName("Button5");
			ivjButton5.setLabel(" ende ");
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjButton5;
}

/**
 * Buttons are identified by component name. Every navigation button pauses the automatic show and
 * puts " weiter " on Button3.
 */
public synchronized void mouseClicked(MouseEvent e) {
	
	String NameButton = e.getComponent().getName();
	
	if (ivjButton1.getName().equals(NameButton)) { //start
		runFlag = false;
		ivjButton3.setLabel(" weiter ");
		// Start reloads only when not already on the first image. Either way, the automatic show
		// stays paused.
		if (ImageCounter != 0) {
			ImageCounter = 0;
			loadImage();
			ivjButton1.setEnabled(false);
			ivjButton2.setEnabled(false);
			ivjButton4.setEnabled(true);
			ivjButton5.setEnabled(true);
		}
	}
	
	if (ivjButton2.getName().equals(NameButton)) { //zurück
		runFlag = false;
		ivjButton3.setLabel(" weiter ");
		// Steps back only above index 0. Reaching 0 disables start and back.
		if (ImageCounter > 0) {
			ImageCounter--;
			loadImage();
			ivjButton4.setEnabled(true);
			ivjButton5.setEnabled(true);
		}
		if (ImageCounter == 0) {
			ivjButton1.setEnabled(false);
			ivjButton2.setEnabled(false);
			ivjButton4.setEnabled(true);
			ivjButton5.setEnabled(true);
		}
	}
	
	if (ivjButton3.getName().equals(NameButton)) { //stop / weiter
	// Button3's label doubles as its state. " weiter " means the show is paused, so a click
	// resumes it; any other label pauses it.
	if (" weiter ".equals(ivjButton3.getLabel())) {
	  	ivjButton3.setLabel(" stop ");
			runFlag = true;
			ivjButton1.setEnabled(true);
			ivjButton2.setEnabled(true);
			ivjButton4.setEnabled(true);
			ivjButton5.setEnabled(true);
			} else {
	  		ivjButton3.setLabel(" weiter ");
			runFlag = false;
			// When pausing, the enabled buttons are matched to the position: at the last image,
			// forward and end are disabled; at the first image, start and back are disabled.
			if (ImageCounter == ImageList.getItemCount()-1) {
					ivjButton1.setEnabled(true);
					ivjButton2.setEnabled(true);
					ivjButton4.setEnabled(false);
					ivjButton5.setEnabled(false);
			}
			if (ImageCounter == 0) {
					ivjButton1.setEnabled(false);
					ivjButton2.setEnabled(false);
					ivjButton4.setEnabled(true);
					ivjButton5.setEnabled(true);
			}
			}
	}

	if (ivjButton4.getName().equals(NameButton)) { //vor
		runFlag = false;
		ivjButton3.setLabel(" weiter ");
		// Moves forward only while a later image exists. At the end, forward and end are disabled
		// instead of wrapping around.
		if ((ImageList.getItemCount()-1) > ImageCounter) {
			ImageCounter++;
			loadImage();
			ivjButton1.setEnabled(true);
			ivjButton2.setEnabled(true);
		}
		if (ImageCounter == ImageList.getItemCount()-1) {
					ivjButton1.setEnabled(true);
					ivjButton2.setEnabled(true);
					ivjButton4.setEnabled(false);
					ivjButton5.setEnabled(false);
		}

	}

	if (ivjButton5.getName().equals(NameButton)) { //ende
		runFlag = false;
		ivjButton3.setLabel(" weiter ");
		// Jumps straight to the last index and reloads only when not already there.
		if (ImageCounter != ImageList.getItemCount()-1) {
			ImageCounter = ImageList.getItemCount()-1;
			loadImage();
			ivjButton1.setEnabled(true);
			ivjButton2.setEnabled(true);
			ivjButton4.setEnabled(false);
			ivjButton5.setEnabled(false);
		}
	}	
}
public void mousePressed(MouseEvent e){}
public void mouseReleased(MouseEvent e){}
public void mouseEntered(MouseEvent e){}
public void mouseExited(MouseEvent e){}

public void keyPressed(KeyEvent e){}
public void keyReleased(KeyEvent e){}
public void keyTyped(KeyEvent e){}

  public boolean isAlive() {
    return ( internalThread.isAlive() );
  }
}
