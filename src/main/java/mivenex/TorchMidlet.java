/*
 * Runs a torch application that drives the display light through DeviceControl and keeps the
 * chosen level between runs. startApp shows a TorchCanvas built on first use, and its constructor
 * restores a saved level from the "Torch" record store into the brightness field. Key handling on
 * the canvas then calls upTorch, downTorch and showTorch here, which change that field and push it
 * to the light. commandAction switches between the canvas and an about form, and exitMIDlet writes
 * the level back as one byte to record 1 before ending. Every screen and command is created once
 * by a get_ method and reused, so commandAction can match them by reference.
 */
package mivenex;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** 
 * @see com.nokia.mid.ui.DeviceControl
 */
public class TorchMidlet extends MIDlet implements CommandListener {
	
	/**
	 * Current light level, shared with TorchCanvas through the getter and setter; the up and down
	 * steps keep it within 1 to 100, which also fits in the single signed byte that is saved.
	 */
	private int brightness = 100;
    
	/**
	 * Stores the given level without clamping and applies it to light 0; the callers here only
	 * pass the current level back in, to reapply it.
	 */
	public int showTorch(int i)
    {
        brightness = i;
        DeviceControl.setLights(0, brightness);
        return brightness;
    }
    
    public int getiBrightness()
    {
        return brightness;
    }
    
    /**
     * TorchCanvas uses this to restore the saved level; it does not touch the light, so a restored
     * level only shows after the next up, down or showTorch call.
     */
    public void setiBrightness(int i)
    {
        brightness = i;
    }
    
    /**
     * Raises the level by 5 and caps it at 100, e.g. 98 becomes 103 and then 100; returns the new
     * level.
     */
    public int upTorch()
    {
        brightness += 5;
        // keep the stored level in range so it survives the byte record
        if (brightness > 100) {
            brightness = 100;
        }
        DeviceControl.setLights(0, brightness <= 100 ? brightness : 100);
        return brightness;
    }
    
    /**
     * Lowers the level by 5 with a floor of 1 rather than 0, e.g. 3 becomes -2 and then 1, so
     * stepping down never switches the light fully off.
     */
    public int downTorch()
    {
        brightness -= 5;
        if (brightness < 1) {
            brightness = 1;
        }
        DeviceControl.setLights(0, brightness >= 1 ? brightness : 1);
        return brightness;
    }
    
    /**
     * The first call builds the canvas, which also restores the saved level; the second call
     * returns the same instance, so the repaint goes to the screen just made current.
     */
    private void showTorchCanvas()
    {
        getDisplay ().setCurrent (get_torchCanvas());
        get_torchCanvas().repaint();
    }
    
    public TorchMidlet() {
        
    }
    
    /**
     * Called on every start and resume; because the canvas is built only once, later calls just
     * show it again.
     */
    public void startApp() {
        showTorchCanvas();
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay () {
        return Display.getDisplay(this);
    }
    
    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
    	// save the current brightness before leaving
    	RecordStore store = null;
    	// Record 1 is expected to exist because TorchCanvas's constructor creates the store and
    	// adds it. Opening with false makes a missing store throw, and any record store failure is
    	// only printed, so the exit still goes ahead.
    	try {
	    	store = RecordStore.openRecordStore ("Torch", false);
	        byte[] data = new byte[1];
	        // The cast keeps values from 1 to 100 unchanged, e.g. a level of 100 is stored as the
	        // byte 100.
	        data[0] = (byte)this.getiBrightness();
	        store.setRecord(1, data, 0, 1);
    	} catch (RecordStoreException e) {
    		e.printStackTrace();
    	} finally {
    		// Closing in finally releases the store even when setRecord fails; a failure to close
    		// is ignored.
    		if (store != null) {
	    		try {
	    			store.closeRecordStore();
				} catch (RecordStoreException e1) {
				}
    		}
    	}
    	// Passing null to setCurrent asks the device to move the application to the background
    	// before it is destroyed.
    	getDisplay().setCurrent (null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * Called by a system to indicated a command has been invoked on a particular
     * displayable.
     * @param command the Command that ws invoked.
     * @param displayable the Displayable on which the command was invoked.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Matching is by reference against the cached fields, which works because the get_ methods
        // always hand out the same instances.
        if (displayable == torchCanvas) {
            if (command == okCommand) {
                exitMIDlet();
            } else if (command == aboutCommand) {
                getDisplay().setCurrent (get_aboutForm ());
            } else if (command == vibrateCommand) {
            	// Vibrates at frequency 100 for 10000 ms; on the canvas, the LEFT key gives a
            	// short buzz and the RIGHT key stops any vibration, including this one.
            	DeviceControl.startVibra(100, 10000);
            }
        } else if (displayable == aboutForm) {
            if (command == backCommand) {
                // Back reuses the existing canvas, so its state is kept, including whether
                // fullscreen mode is on.
                getDisplay().setCurrent (get_torchCanvas ());
            } else if (command == exitCommand) {
                exitMIDlet();
            }
        }
    }
    
    private javax.microedition.lcdui.Image image;
    
    private javax.microedition.lcdui.Form aboutForm;
    private javax.microedition.lcdui.StringItem aboutTitleItem;
    private javax.microedition.lcdui.Command exitCommand;
    private javax.microedition.lcdui.Command aboutCommand;
    private javax.microedition.lcdui.ImageItem torchImageItem;
    private javax.microedition.lcdui.Command okCommand;
    private javax.microedition.lcdui.StringItem textItem2;
    private javax.microedition.lcdui.Spacer spacer1;
    private javax.microedition.lcdui.Spacer spacer2;
    private javax.microedition.lcdui.StringItem textItem3;
    private javax.microedition.lcdui.Spacer spacer3;
    private javax.microedition.lcdui.Command vibrateCommand;
    private javax.microedition.lcdui.Command exitCommand1;
    private javax.microedition.lcdui.Command backCommand;
    private javax.microedition.lcdui.Command backCommand2;

    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Form get_aboutForm() {
        // Built once, with its items in display order: image, spacer, title, spacer, empty text,
        // spacer, empty text. Back and Exit are routed to commandAction through the listener.
        if (aboutForm == null) {
            aboutForm = new javax.microedition.lcdui.Form(null, new javax.microedition.lcdui.Item[] { get_torchImageItem(),get_spacer3(), get_aboutTitleItem(), get_spacer1(), get_textItem2(), get_spacer2(), get_textItem3() });
            aboutForm.addCommand (get_backCommand());
            aboutForm.addCommand (get_exitCommand());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of aboutTitleItem component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.StringItem get_aboutTitleItem() {
        if (aboutTitleItem == null) {            
            aboutTitleItem = new javax.microedition.lcdui.StringItem("Demo Torch v1.0", "Alex Example\n");
        }
        return aboutTitleItem;
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new javax.microedition.lcdui.Command("Exit", javax.microedition.lcdui.Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of aboutCommand component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_aboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new javax.microedition.lcdui.Command("About", javax.microedition.lcdui.Command.SCREEN, 1);
        }
        return aboutCommand;
    }

    /**
     * Returns an initiliazed instance of image component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Image get_image() {
        // If the resource can't be loaded, the error is printed and null is returned; the field
        // stays null, so the next call tries the load again.
        if (image == null) {
            try {
                image = javax.microedition.lcdui.Image.createImage("/icons/torch.png");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Returns an initiliazed instance of torchImageItem component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.ImageItem get_torchImageItem() {
        if (torchImageItem == null) {
            torchImageItem = new javax.microedition.lcdui.ImageItem("", get_image(), javax.microedition.lcdui.Item.LAYOUT_DEFAULT, null);
        }
        return torchImageItem;
    }

    /**
     * Returns an initiliazed instance of torchCanvas component.
     * @return the initialized component instance.
     */
    public unnamed.TorchCanvas get_torchCanvas() {
        // Construction reads and may overwrite the midlet's brightness, which the field
        // initialiser has already set. Ok, About and Vibrate are attached here and routed to
        // commandAction.
        if (torchCanvas == null) {
            torchCanvas = new unnamed.TorchCanvas(this);
            torchCanvas.addCommand (get_okCommand());
            torchCanvas.addCommand (get_aboutCommand());
            torchCanvas.addCommand (get_vibrateCommand());
            torchCanvas.setCommandListener(this);
        }
        return torchCanvas;
    }

    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_okCommand() {
        if (okCommand == null) {
            okCommand = new javax.microedition.lcdui.Command("Ok", javax.microedition.lcdui.Command.OK, 1);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of textItem2 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.StringItem get_textItem2() {
        if (textItem2 == null) {
            textItem2 = new javax.microedition.lcdui.StringItem("", "");
        }
        return textItem2;
    }

    /**
     * Returns an initiliazed instance of spacer1 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Spacer get_spacer1() {
        if (spacer1 == null) {
            // A spacer with minimum width 1000 and height 1, used as a thin separator between form
            // items.
            spacer1 = new javax.microedition.lcdui.Spacer(1000, 1);
        }
        return spacer1;
    }

    /**
     * Returns an initiliazed instance of spacer2 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Spacer get_spacer2() {
        if (spacer2 == null) {
            spacer2 = new javax.microedition.lcdui.Spacer(1000, 1);
        }
        return spacer2;
    }

    /**
     * Returns an initiliazed instance of textItem3 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.StringItem get_textItem3() {
        if (textItem3 == null) {
            textItem3 = new javax.microedition.lcdui.StringItem("", "");
        }
        return textItem3;
    }
    
    private unnamed.TorchCanvas torchCanvas;
    
    /**
     * Returns an initiliazed instance of spacer3 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Spacer get_spacer3() {
        if (spacer3 == null) {
            spacer3 = new javax.microedition.lcdui.Spacer(1000, 1);
        }
        return spacer3;
    }

    /**
     * Returns an initiliazed instance of vibrateCommand component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_vibrateCommand() {
        if (vibrateCommand == null) {
            vibrateCommand = new javax.microedition.lcdui.Command("Vibrate", javax.microedition.lcdui.Command.ITEM, 1);
        }
        return vibrateCommand;
    }

    /**
     * Returns an initiliazed instance of exitCommand1 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_exitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new javax.microedition.lcdui.Command("Exit", javax.microedition.lcdui.Command.EXIT, 1);
        }
        return exitCommand1;
    }

    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_backCommand() {
        if (backCommand == null) {
            backCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of backCommand2 component.
     * @return the initialized component instance.
     */
    public javax.microedition.lcdui.Command get_backCommand2() {
        if (backCommand2 == null) {
            backCommand2 = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand2;
    }


}
