/*
 * A full-screen canvas that maps key presses to torch actions on the owning TorchMidlet and
 * restores the saved light level when it is built. The constructor opens or creates the "Torch"
 * record store. On the first run it adds the current level as record 1; on later runs it copies
 * record 1 back into the midlet. keyPressed and keyRepeated both go through handleKey, so holding
 * a key keeps stepping the level.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import mivenex.TorchMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas class.
 */
public final class TorchCanvas extends Canvas
{
	
    private RecordStore store;
    
    private Image image;
    
    /**
     * The owning midlet; every level change goes through it, so its brightness field stays the
     * only copy of the level.
     */
    private TorchMidlet midlet = null;
    /**
     * Tracks the current fullscreen state so that FIRE can toggle it; it starts true to match the
     * constructor's setFullScreenMode call.
     */
    private boolean fullScreen = true;
    
    
    public TorchCanvas(TorchMidlet midlet) {
    	super();    	
    	try {
	    	this.midlet = midlet;
	    	this.store = RecordStore.openRecordStore ("Torch", true);	        
	        byte[] data = new byte[1];
	        data[0] = (byte)this.midlet.getiBrightness();	        
	        // first run stores the default, later runs restore the saved level
	        if (store.getNumRecords() == 0) {
	            store.addRecord(data, 0, 1);
	        }
	        else {
	            // Record ids start at 1, so this reads the record added on the first run; the
	            // signed byte converts back unchanged for levels 1 to 100.
	            byte[] record = store.getRecord(1);
	            this.midlet.setiBrightness(record[0]);	            
	        }
    	} catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {                
            }
        }
        setFullScreenMode(true);
    }    
    
    /**
     * Default paint() method implementation.
     * @param graphics object.
     */    
   
    public final void paint(Graphics graphics)
    {
    	// Fills the whole canvas with white on every paint, so the screen itself adds to the
    	// light.
    	graphics.setColor (255, 255, 255);
        graphics.fillRect (0, 0, getWidth(), getHeight());
    	if (this.image!=null) {
    		graphics.drawImage(this.image, this.getWidth()/2, this.getHeight()/2, 
    				Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Default key pressed handler.
     * @param keyCode key code.
     */
    public final void keyPressed(int keyCode)
    {
        handleKey (keyCode);
    }
    
    private void handleKey(int keyCode) {
        setTitle (getKeyName(keyCode));
        // Every key is checked against both game actions and raw key codes, so a key that matches
        // a case in each switch runs both actions; keys 2 and 8 step the level only once where the
        // device already maps them to UP and DOWN.
        switch(getGameAction(keyCode)) {
	        case Canvas.DOWN:
	            midlet.downTorch();
	        break;
	        case Canvas.UP:
	            midlet.upTorch();
	        break;        
	        case Canvas.RIGHT:
	            DeviceControl.stopVibra();
	        break;	
	        case Canvas.LEFT:
	            // A short buzz at frequency 10 for 100 ms.
	            DeviceControl.startVibra(10,100);
	        	break;	
	        case Canvas.FIRE:
	        	fullScreen = !fullScreen;
	    		setFullScreenMode(fullScreen);
	    		// Reapplies the stored level to the light after the mode switch.
	    		midlet.showTorch(midlet.getiBrightness());	    		
	    		break;
        }        
        switch (keyCode)
        {        
            case KEY_NUM2:
                if (getGameAction(keyCode) != Canvas.UP) {
                    midlet.upTorch();
                }
                break;
            case KEY_NUM8:
                if (getGameAction(keyCode) != Canvas.DOWN) {
                    midlet.downTorch();
                }
                break;
            case KEY_NUM4:
                // Keys 4 and 5 only reapply the current level, which also makes a level restored
                // from the record store take effect.
                midlet.showTorch(midlet.getiBrightness());
                break;            
            case KEY_NUM5:
            	midlet.showTorch(midlet.getiBrightness());
            	// falls through to refresh the title
            case KEY_NUM6:
                this.setTitle(this.getKeyName(keyCode));                
                break;
        }
    }
    
    /**
     * Default key repeated handler.
     * @param keyCode key code.
     */
    public final void keyRepeated(int keyCode)
    {
        handleKey (keyCode);
    }  
    
}
