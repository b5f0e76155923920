/*
 * Runs a menu canvas for a midlet: a background thread grows a centered panel, sweeps a grid
 * pattern into an off-screen board image, then repaints a scrolling checkerboard and the current
 * menu page about every 80 ms. Key presses move through a two-level state held in screen and
 * subScreen, cycling indices with wraparound and writing chosen settings through game.store. Paint
 * reads that state to pick a page, and some pages, when painted, set game fields or flags and
 * clear running instead of drawing. Once running is false the thread leaves its loop and asks the
 * midlet for the standings or help screen, or exits the application.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements GameData   {
    /**
     * Clip windows in drawArrows show columns 0 to 6 of this image at the panel's left edge and
     * columns 7 to 13 at its right edge.
     */
    private Image arrows;
    private Image topBar,bottomBar;
    private Image gridTile;
    private Font defaultFont=Font.getDefaultFont(),titleFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    /**
     * Shared drawing context. The constructor leaves it bound to boardImage for drawFillPattern;
     * renderTitle and renderLabel rebind it, but they run only after showMenu is set, which paint
     * does only once filling is false, so the sweep always draws into boardImage.
     */
    private Graphics gc;
    /**
     * Clearing running is how the canvas hands control back to the midlet. transitioning is true
     * while a skipped intro runs its fill sweep: the thread then neither sleeps nor repaints, and
     * paint draws nothing.
     */
    private boolean running=true,animating=true,transitioning=false;
    private int screenWidth,screenHeight;
    private int gridColor=0xFF000000,clearColor=0xFFFFFFFF;
    /**
     * backgroundColor's components (17, 11, 91) and boardColor's (197, 186, 255) are the two end
     * points of the fill-line fade in the animator.
     */
    private int boardColor=0xFFC5BAFF,backgroundColor=0xFF110B5B;
    private int panelX=0,panelY=0;
    private int panelWidth=0,panelHeight=0,gridOffsetX=0,gridOffsetY=0;
    /**
     * Current fill-line color, recomputed by the animator after each sweep step; boardWidth and
     * boardHeight are boardImage's size, and boardWidth bounds the sweep.
     */
    private int redLevel,boardWidth,boardHeight,greenLevel,blueLevel;
    private boolean helpRequested=false,quitRequested=false;
    /**
     * expanding and filling are the intro phases, in that order; showMenu turns on once both are
     * done and is never cleared. textDirty and labelDirty mark the cached images for rebuilding on
     * each key press. popupOpen shows the scores table in place of everything else until the next
     * key.
     */
    private boolean expanding=true,filling=true,textDirty=true,labelDirty=true,showMenu=false,popupOpen=false,confirmDelete=false;
    /**
     * screen is the top-level page (-1 for the page list, else the titleIndex chosen), subScreen
     * the entry opened inside it (-1 for none, else the menuIndex chosen); subIndex is the choice
     * inside that entry, rowIndex the player row on game-start pages, fillStep the sweep position
     * in pixels.
     */
    private int titleIndex,rowIndex=0,menuIndex,subIndex,subScreen=-1,screen=-1,pendingChoice=-1,fillStep=0;
    private int textColor=0xFFFFFF00;
    private Thread animator;
    /**
     * boardImage receives the fill sweep; textImage and labelImage hold the cached title and label
     * renders.
     */
    private Image boardImage,landFrames[],textImage,labelImage;
    /**
     * cellSize is the checker square size and also the wrap period of the scroll offsets;
     * gridCount is how many rows and columns of squares are drawn.
     */
    private int cellSize=16,gridCount=10;
    /**
     * Byte pairs read from store records 2 or 3; drawScores reads pair i as high*100+low, and
     * drawConfirm treats a first byte above zero as a saved tournament.
     */
    private byte scores[]=null;
    private GameMidlet game;
    /**
     * Text of the cached title image; renderTitle rebuilds only when the requested text differs
     * from it.
     */
    private StringBuffer lastText=new StringBuffer("");
    /**
     * Makes each options entry load its stored value into subIndex once on entry, so arrow changes
     * are not overwritten by later paints; saveSelection and the options exit case set it again.
     */
    private boolean needsInit=true;
    
    public GameCanvas2(final GameMidlet app)    {
            setFullScreenMode(true);
            
            game=app;	

            landFrames=new Image[3];
            
            // The panel starts as a zero-size rectangle at the screen center, and the animator
            // grows it outward from here.
            panelX=this.getWidth()/2;
            panelY=this.getHeight()/2;
            
            screenWidth=getWidth();
            screenHeight=getHeight();
            
            try {
                arrows=Image.createImage("/strzalki.png");
                topBar= Image.createImage("/belkaUp.png");
                bottomBar=Image.createImage("/belkaDown.png");
                textImage=Image.createImage("/land.png");
                gridTile=Image.createImage("/siatka.png");
                // The board covers the area between the two bars less a 6-pixel margin, the same
                // size the panel grows to; a 176x208 screen with 20-pixel bars gives 164x156.
                boardImage=Image.createImage(screenWidth-12, screenHeight-2*topBar.getHeight()-12);
            } catch (Exception e) {}
            
            // Cuts the strip image into three 33x20 frames: frame i is drawn shifted left by 33*i,
            // so it holds source columns 33*i to 33*i+32.
            for(int i=0;i<3;i++) {
                landFrames[i]=Image.createImage(33,20);
                gc=landFrames[i].getGraphics();
                gc.drawImage(textImage,-33*i,0,Graphics.TOP|Graphics.LEFT);
            }
            
            // The strip is no longer needed here; textImage is reused by renderTitle as its cached
            // title image.
            textImage=null;
            
            // gc stays bound to boardImage after this, which drawFillPattern relies on.
            gc=boardImage.getGraphics();
            gc.setColor(boardColor);
            gc.fillRect(0,0,boardImage.getWidth(),boardImage.getHeight());
            
            boardWidth=boardImage.getWidth();
            boardHeight=boardImage.getHeight();
            
            
            // Start animation thread
            animator = new Thread() {
                    // frameStart and lastTick belong to the thread alone and only pace the frames.
                    long frameStart=0L,lastTick=0L;
                    public void run() 	{                            
                        while (running) {
                            // Pacing is skipped while transitioning, so a skipped intro finishes
                            // its sweep at full speed.
                            if(!transitioning)  {
                                // Frame timing
                                frameStart = System.currentTimeMillis();
                                // Sleeps for what remains of an 80 ms frame since the previous
                                // tick: last tick at 1000 and now 1030 sleeps 50; a 95 ms frame
                                // gives 0, and the upper clamp keeps a backward clock step from
                                // sleeping longer than 80.
                                try {
                                    // Wait up to 80 ms per frame
                                    Thread.sleep(Math.min(Math.max(80 - (frameStart - lastTick), 0L), 80L));
                                } catch (InterruptedException e) {
                                }
                                lastTick = System.currentTimeMillis();
                            }
                            
                            if (animating) {
                                // Each tick widens the panel by 2 and moves its left edge by 1,
                                // keeping it centered; each dimension stops on its own at the
                                // bar-to-bar area, and paint clears expanding once both are
                                // reached.
                                if(expanding)   {
                                    if(panelWidth<screenWidth-12)   {
                                        panelWidth+=2;
                                        panelX-=1;
                                    }
                                    if(panelHeight<screenHeight-2*topBar.getHeight()-12) {
                                        panelHeight+=2;
                                        panelY-=1;
                                    }
                                } else if(filling)  {
                                    // Draws this step with the color computed on the previous
                                    // tick; the first step uses the fields' initial zero values.
                                    drawFillPattern();
                                    
                                    // Line color fades from the background to the board color
                                    redLevel=17+fillStep*180/boardWidth;
                                    // Each channel moves linearly with fillStep over boardWidth;
                                    // with boardWidth 164 and fillStep 82, red is 17+82*180/164 =
                                    // 107, halfway from the background's 17 to the board's 197.
                                    greenLevel=11+fillStep*175/boardWidth;
                                    blueLevel=91+fillStep*164/boardWidth;
                                    
                                    fillStep+=2;
                                    
                                    // Clearing transitioning here is what restores pacing and
                                    // repainting after a skipped intro.
                                    if(fillStep>=boardWidth)    {
                                        filling=false;
                                        transitioning=false;
                                    }
                                }
                                
                                
                                
                            }

                            
                            
                            
                            // Offsets wrap after passing cellSize-1 and are then incremented, so
                            // with cellSize 16 they cycle 1 to 16, moving the checkerboard one
                            // pixel down and right per tick.
                            if (gridOffsetX>cellSize-1) 
                                gridOffsetX=0;
                            if (gridOffsetY>cellSize-1) 
                                gridOffsetY=0;
                            
                            gridOffsetX+=1;
                            gridOffsetY+=1;
                            
                            // No repaint while transitioning; serviceRepaints makes the thread
                            // wait until paint has finished before the next tick changes the panel
                            // or offsets.
                            if(transitioning==false)    {
                                // Paint AFTER the animation, not before
                                GameCanvas2.this.repaint();
                                serviceRepaints();
                            }
                                
                        }
                        
                        // Runs after running is cleared; every exit other than help or quit,
                        // including starting or resuming a game, goes to the standings screen.
                        if(!quitRequested)  {
                                if(!helpRequested)
                                    app.showScreen(GameMidlet.SCREEN_STANDINGS);
                                else
                                    app.showScreen(GameMidlet.SCREEN_HELP);
                        } else {
                                GameMidlet.exitApp();
                        }
                    
                    }
            };
            animator.start();
    }
    
    /**
     * Draws the popup table: names on the left half in textColor, scores on the right half in red,
     * one titleFont line per player.
     */
    private void drawScores(Graphics g)    {
        g.setColor(backgroundColor);
        g.fillRect(0,0,getWidth(),getHeight());
        
        g.setFont(titleFont);
        
        g.setColor(0xFFFFFFFF);
        g.drawLine(getWidth()/2,0,getWidth()/2,getHeight());
        
        for(int i=0;i<playerNames.length;i++)  {
            g.setColor(textColor);
            g.drawString(playerNames[i],0,titleFont.getHeight()*i+3,Graphics.TOP|Graphics.LEFT);
            
            g.setColor(0xFFFF0000);
            
            // A pair with both bytes at 99 or more shows dashes; otherwise bytes 3 and 45 show as
            // 345.
            if(scores[2*i]>=99 && scores[2*i+1]>=99)  {
                g.drawString("----",getWidth()/2+10,titleFont.getHeight()*i+3,Graphics.TOP|Graphics.LEFT);
            } else
                g.drawString(Integer.toString(scores[2*i]*100+scores[2*i+1]),getWidth()/2+10,titleFont.getHeight()*i+3,Graphics.TOP|Graphics.LEFT);
        }
        
        game.drawExitButton(g,titleFont,screenWidth,screenHeight);
    }
    
    /**
     * Tiles gridTile over the whole screen, then draws the black panel and five centered lines at
     * two, one and zero font heights above the screen's middle and one and two below.
     */
    private void drawAbout(Graphics g)  {
        for (int j = 0; j < screenWidth; j += gridTile.getWidth()) {
            for (int i = 0; i < screenHeight; i += gridTile.getHeight()) {
                    // 20 is Graphics.TOP|Graphics.LEFT (16+4).
                    g.drawImage(gridTile, j, i, 20);
            }
        }
        
        g.setColor(0xFF000000);
        g.fillRect(panelX,panelY,panelWidth,panelHeight);
        
        g.setColor(0xFFFF0000);
        g.setFont(titleFont);
        
        g.drawString("!Above Limits",screenWidth/2,screenHeight/2-titleFont.getHeight()*2,Graphics.HCENTER|Graphics.BASELINE);
        g.drawString("version 1.1.0",screenWidth/2,screenHeight/2-titleFont.getHeight(),Graphics.HCENTER|Graphics.BASELINE);
        g.drawString(":::pixel-works:::",screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.BASELINE);
        g.drawString("2004, all rights",screenWidth/2,screenHeight/2+titleFont.getHeight(),Graphics.HCENTER|Graphics.BASELINE);
        g.drawString("reserved",screenWidth/2,screenHeight/2+titleFont.getHeight()*2,Graphics.HCENTER|Graphics.BASELINE);
    }
    /**
     * Page for the entry chosen on screen 1; subScreen holds the menuIndex chosen there.
     */
    private void drawSubMenu(Graphics g)   {
        switch(subScreen)   {
            case 0:drawGameStart(g);
                   break;
                   
            // Record 2 is reread on each paint, so after a confirmed delete the zeroed first byte
            // leads drawConfirm to start a new game.
            case 1:scores=game.store.readRecord(2);
                   
                   confirmDelete=true;
                   drawConfirm(g);
                   break;
                   
            case 2:drawGameStart(g);
                   break;
                   
            case 3:drawGameStart(g);
                   break;
                   
            // Selecting this entry hands off to the standings screen at once by clearing running.
            // The animator thread then leaves its loop.
            case 4:game.newGame=true;
                   game.gameMode=subScreen;
                   
                   running=false;
                   break;
                   
            // With no entry open, shows the page title, the current item label centered in a tile,
            // and arrows at the tile's vertical middle.
            case -1:g.drawImage(renderTitle(screenTitles[titleIndex]),(screenWidth-defaultFont.stringWidth(screenTitles[titleIndex]))/2,panelY+5,Graphics.TOP|Graphics.LEFT);
            
                   g.drawImage(gridTile,panelX,panelY+10+defaultFont.getHeight(),Graphics.TOP|Graphics.LEFT);
                   g.drawImage(renderLabel(menuItems[menuIndex]),screenWidth/2,panelY+10+defaultFont.getHeight()+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
                   drawArrows(g,panelY+10+defaultFont.getHeight()+(gridTile.getHeight()-arrows.getHeight())/2);
                   break;
                   
            // Entry 5 only returns to the page list and draws nothing this paint.
            case 5:subScreen=-1;
                   screen=-1;
                   menuIndex=0;
                   break;
        }
    }
    
    /**
     * Options page: entries 0 to 3 each show the option name and its current value from a name
     * table, entry 4 closes the page, and -1 lists the options.
     */
    private void drawOptions(Graphics g)    {
        switch(subScreen)   {
            // The stored value is read only on entry; later paints keep the value the arrows
            // changed.
            case 0:if(needsInit)    {
                        subIndex=game.savedData[subScreen];
                        needsInit=false;
                   }
            
                   g.drawImage(renderTitle(optionItems[menuIndex]),(screenWidth-defaultFont.stringWidth(optionItems[menuIndex]))/2-1,panelY+5,Graphics.TOP|Graphics.LEFT);
            
                   g.drawImage(gridTile,panelX,panelY+10+defaultFont.getHeight(),Graphics.TOP|Graphics.LEFT);
                   g.drawImage(renderLabel(detailNames[subIndex]),screenWidth/2,panelY+10+defaultFont.getHeight()+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
                   drawArrows(g,panelY+10+defaultFont.getHeight()+(gridTile.getHeight()-arrows.getHeight())/2);
                   break;

            case 1:if(needsInit)    {
                        subIndex=game.savedData[subScreen];
                        needsInit=false;
                   }
                
                   g.drawImage(renderTitle(optionItems[menuIndex]),(screenWidth-defaultFont.stringWidth(optionItems[menuIndex]))/2-1,panelY+5,Graphics.TOP|Graphics.LEFT);
            
                   g.drawImage(gridTile,panelX,panelY+10+defaultFont.getHeight(),Graphics.TOP|Graphics.LEFT);
                   g.drawImage(renderLabel(speedNames[subIndex]),screenWidth/2,panelY+10+defaultFont.getHeight()+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
                   drawArrows(g,panelY+10+defaultFont.getHeight()+(gridTile.getHeight()-arrows.getHeight())/2);
                   break;

            case 2:if(needsInit)    {
                        subIndex=game.savedData[subScreen];
                        needsInit=false;
                   }
                
                   g.drawImage(renderTitle(optionItems[menuIndex]),(screenWidth-defaultFont.stringWidth(optionItems[menuIndex]))/2-1,panelY+5,Graphics.TOP|Graphics.LEFT);
            
                   g.drawImage(gridTile,panelX,panelY+10+defaultFont.getHeight(),Graphics.TOP|Graphics.LEFT);
                   g.drawImage(renderLabel(onOffNames[subIndex]),screenWidth/2,panelY+10+defaultFont.getHeight()+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
                   drawArrows(g,panelY+10+defaultFont.getHeight()+(gridTile.getHeight()-arrows.getHeight())/2);
                   break;
            
            // Entries 2 and 3 both take their value names from onOffNames.
            case 3:if(needsInit) {
                        subIndex=game.savedData[subScreen];
                        needsInit=false;
                   }
                   
                   g.drawImage(renderTitle(optionItems[menuIndex]),(screenWidth-defaultFont.stringWidth(optionItems[menuIndex]))/2-1,panelY+5,Graphics.TOP|Graphics.LEFT);
            
                   g.drawImage(gridTile,panelX,panelY+10+defaultFont.getHeight(),Graphics.TOP|Graphics.LEFT);
                   g.drawImage(renderLabel(onOffNames[subIndex]),screenWidth/2,panelY+10+defaultFont.getHeight()+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
                   drawArrows(g,panelY+10+defaultFont.getHeight()+(gridTile.getHeight()-arrows.getHeight())/2);
                   break;

            // Entry 4 returns to the page list and re-arms needsInit for the next entry.
            case 4:subScreen=-1;
                   screen=-1;
                   menuIndex=0;
                   subIndex=0;
                   needsInit=true;
                   break;
                
            case -1:g.drawImage(renderTitle(screenTitles[titleIndex]),(screenWidth-defaultFont.stringWidth(screenTitles[titleIndex]))/2,panelY+5,Graphics.TOP|Graphics.LEFT);
            
                    g.drawImage(gridTile,panelX,panelY+10+defaultFont.getHeight(),Graphics.TOP|Graphics.LEFT);
                    g.drawImage(renderLabel(optionItems[menuIndex]),screenWidth/2,panelY+10+defaultFont.getHeight()+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
                    drawArrows(g,panelY+10+defaultFont.getHeight()+(gridTile.getHeight()-arrows.getHeight())/2);
                    break;
            
            
            
        }
    }
    
    /**
     * Shows each half of the arrows image inside one edge of the panel by clipping: with panelX 6
     * and panelWidth 164, the right window spans x 157 to 163 while the image starts at 150, so
     * its columns 7 to 13 appear. The clip is reset to the full screen so later drawing is not
     * cut.
     */
    private void drawArrows(Graphics g,int offsetY) {
        g.setClip(panelX+5,offsetY,7,13);
        g.drawImage(arrows,panelX+5,offsetY,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(panelX+panelWidth-13,offsetY,7,13);
        g.drawImage(arrows,panelX+panelWidth-20,offsetY,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(0,0,screenWidth,screenHeight);
    }
    
    /**
     * Stores the chosen value for the open option in savedData, writes that array as record 1, and
     * returns to the option list; both UP and FIRE in an open option call it, so backing out also
     * saves.
     */
    private void saveSelection()    {
        game.savedData[subScreen]=(byte)subIndex;
        game.store.writeRecord(game.savedData,1);
        
        subScreen=-1;
        subIndex=0;
        needsInit=true;
    }
    
    
    /**
     * From entry 1 (confirmDelete true) with scores[0] above zero it draws a yes/no warning; from
     * screen 0 (confirmDelete false) with a nonzero scores[0] it resumes the saved game; every
     * other case starts a new game in mode 1. The last two end the animator loop.
     */
    private void drawConfirm(Graphics g)   {
        if(confirmDelete && scores[0]>0)    {
            g.setColor(0xFF000000);
            g.fillRect(panelX,panelY,panelWidth,titleFont.getHeight()*3);
            
            g.setColor(0xFFFF0000);
            g.setFont(titleFont);
            g.drawString("Warning!!!",screenWidth/2-titleFont.stringWidth("Warning!!!")/2,panelY,Graphics.TOP|Graphics.LEFT);
            g.drawString("Delete existing",screenWidth/2-titleFont.stringWidth("Delete existing")/2,panelY+titleFont.getHeight(),Graphics.TOP|Graphics.LEFT);
            g.drawString("tournament?",screenWidth/2-titleFont.stringWidth("tournament?")/2,panelY+titleFont.getHeight()*2,Graphics.TOP|Graphics.LEFT);
            
            g.drawImage(gridTile,panelX,panelY+titleFont.getHeight()*3,Graphics.TOP|Graphics.LEFT);
            // subIndex picks the confirmOptions entry; FIRE in keyPressed clears the record on 1
            // and goes back on 0.
            g.drawImage(renderLabel(confirmOptions[subIndex]),screenWidth/2,panelY+titleFont.getHeight()*3+gridTile.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
            
            drawArrows(g,panelY+titleFont.getHeight()*3+(gridTile.getHeight()-arrows.getHeight())/2);
        }  else if(!confirmDelete && scores[0]!=0) {
            game.gameMode=1;
            game.newGame=false;
            // Loads the saved state, then steps the round counter back by one, before handing off.
            game.store.loadState();
            GameMidlet.currentRound--;
            
            running=false;
        } else {
            game.gameMode=1;
            game.newGame=true;

            running=false;
        }
    }
    
    /**
     * Game-start page: the title, a landFrames frame centered on screen, and the name for rowIndex
     * at the bottom of the panel. The frame is rowIndex/3, so rows 0-2 show frame 0, 3-5 frame 1
     * and 6-8 frame 2.
     */
    private void drawGameStart(Graphics g)  {
        g.drawImage(renderTitle(menuItems[menuIndex]),(screenWidth-defaultFont.stringWidth(menuItems[menuIndex]))/2,panelY+5,Graphics.TOP|Graphics.LEFT);
        g.drawImage(landFrames[rowIndex/3],(screenWidth-landFrames[0].getWidth())/2,(screenHeight-landFrames[0].getHeight())/2,Graphics.TOP|Graphics.LEFT);

        g.drawImage(gridTile,panelX,panelY+panelHeight-gridTile.getHeight(),Graphics.TOP|Graphics.LEFT);
        g.drawImage(renderLabel(playerNames[rowIndex]),screenWidth/2,panelY+panelHeight-gridTile.getHeight()+2,Graphics.HCENTER|Graphics.TOP);
            
        drawArrows(g,panelY+panelHeight-gridTile.getHeight()+2);
    }
    
    
    /**
     * Keys are ignored once running is cleared, as the thread is already handing off.
     */
    protected void keyPressed(int keyCode) {
        if(!running)
            return;
        
        // Any key may change the text shown, so both caches are rebuilt on the next paint; paints
        // between key presses reuse them.
        labelDirty=true;
        textDirty=true;
        
        // Three modes: with the scores popup open any key closes it; before the menu appears any
        // key skips the intro; otherwise game actions move through the menu.
        if(!popupOpen)  {
            if(showMenu)    {
                switch(getGameAction(keyCode)){
                    // Back: saves an option or leaves the current level
                    case Canvas.UP:if(screen==3 && subScreen>=0)  {
                                       saveSelection();
                                   } else if(pendingChoice>=0) {
                                       pendingChoice=-1;
                                   } else if(subScreen>=0) {
                                       subScreen=-1;
                                       subIndex=0;
                                   } else if(screen>=0) {
                                       screen=-1;
                                       menuIndex=0;
                                   }
                                   break;

                    // LEFT and RIGHT step whichever index the current page cycles, wrapping at
                    // both ends (menuIndex 0 goes to the last item on LEFT); the tests are
                    // separate ifs, but their conditions don't overlap, so at most one index
                    // changes per press.
                    case Canvas.LEFT:if(screen==1 && subScreen==1 && confirmDelete && scores[0]>0)
                                       if(--subIndex<0)
                                               subIndex=confirmOptions.length-1;
                    
                                   if(screen<0 && subScreen<0) 
                                       if(--titleIndex<0)	
                                           titleIndex=screenTitles.length-1;
                                   
                                   if(screen==1 && subScreen<0)
                                       if(--menuIndex<0)	
                                           menuIndex=menuItems.length-1;
                                   
                                   if(screen==1 && subScreen>=0 && subScreen!=1)
                                       if(--rowIndex<0)
                                           rowIndex=playerNames.length-1;
                                   
                                   if(screen==3 && subScreen<0)
                                           if(--menuIndex<0)
                                               menuIndex=optionItems.length-1;
                                   
                                   if((screen==3 && subScreen==0))
                                           if(--subIndex<0)
                                               subIndex=detailNames.length-1;

                                   if((screen==3 && subScreen==1))
                                           if(--subIndex<0)
                                               subIndex=speedNames.length-1;                                   
                                   
                                   if((screen==3 && (subScreen==2 || subScreen==3 || subScreen==4)))
                                           if(--subIndex<0)
                                               subIndex=onOffNames.length-1;

                                break;
                                   
                    case Canvas.RIGHT:if(screen==1 && subScreen==1 && confirmDelete && scores[0]>0)
                                         if(++subIndex>confirmOptions.length-1)
                                             subIndex=0;                                     
                                    
                                     if(screen<0 && subScreen<0)
                                         if(++titleIndex>screenTitles.length-1)
                                             titleIndex=0;

                                     if(screen==1 && subScreen<0)
                                         if(++menuIndex>menuItems.length-1)
                                             menuIndex=0;

                                     if(screen==1 && subScreen>=0 && subScreen!=1)
                                         if(++rowIndex>playerNames.length-1)
                                             rowIndex=0;

                                     if(screen==3 && subScreen<0)
                                         if(++menuIndex>optionItems.length-1)
                                             menuIndex=0;
                                     
                                     if(screen==3 && subScreen==0)
                                         if(++subIndex>detailNames.length-1)
                                             subIndex=0;
                                     
                                     if(screen==3 && subScreen==1)
                                         if(++subIndex>speedNames.length-1)
                                             subIndex=0;

                                     if(screen==3 && (subScreen==2 || subScreen==3 || subScreen==4))
                                         if(++subIndex>onOffNames.length-1)
                                             subIndex=0;

                                    break;

                    // DOWN acts as FIRE by re-entering keyPressed with FIRE's key code.
                    case Canvas.DOWN:keyPressed(getKeyCode(FIRE));
                                     break;

                    // On the delete warning, choice 1 zeroes the first byte and writes record 2,
                    // leaving the entry open so the next paint starts a new game; choice 0 goes
                    // back to the menu list.
                    case Canvas.FIRE: if(screen==1 && subScreen==1 && confirmDelete && scores[0]>0)  {
                                          if(subIndex==1) {
                                              scores[0]=0;
                                              game.store.writeRecord(scores,2);
                                          }

                                          if(subIndex==0)   {
                                              subScreen=-1;
                                              subIndex=0;
                                          }
                                      } else
                                      
                                      if(screen==5)  {
                                          screen=-1;
                                      } else

                                      if(screen==1 && subScreen==0)  {
                                          // Game-start entries 0, 2 and 3 start a new game at the
                                          // chosen player row, with the entry number as game mode,
                                          // and end the animator loop.
                                          game.newGame=true;
                                          GameMidlet.currentRound=rowIndex;
                                          game.gameMode=subScreen;

                                          running=false;
                                      } else if(screen==1 && subScreen==2) { 
                                          game.newGame=true;
                                          GameMidlet.currentRound=rowIndex;
                                          game.gameMode=subScreen;
                                          
                                          running=false;
                                      } else if(screen==1 && subScreen==3)  {
                                          game.newGame=true;
                                          GameMidlet.currentRound=rowIndex;
                                          game.gameMode=subScreen;
                                          
                                          running=false;
                                      } else if(screen==3 && subScreen>=0) { 
                                          saveSelection();
                                      } else if(screen>=0) {
                                          // Otherwise FIRE opens one level deeper: the highlighted
                                          // item of a page becomes subScreen, or the highlighted
                                          // page becomes screen.
                                          subScreen=menuIndex;
                                      } else if(screen<0) {
                                          screen=titleIndex;
                                      }
                                

                                     break;
                    default:  break;
                }
            } else  {
                // A key pressed before the menu appears skips the grow animation. It snaps the
                // panel to full size and starts the fill sweep. transitioning is set only while the
                // sweep runs, as only the sweep's end clears it.
                transitioning=filling;
                // The snapped position equals where centered growth ends: panelX goes from width/2
                // down to width/2-(width-12)/2 = 6, and panelY likewise ends at the top bar height
                // plus 6.
                panelHeight=getHeight()-2*topBar.getHeight()-12;	
                panelWidth=getWidth()-12;
                
                panelX=6;
                panelY=topBar.getHeight()+6;

                expanding=false;	
            }	
            
        } else  {
            // Closing the popup returns to the page list.
            screen=-1;
            
            popupOpen=false;
        }
    }	
    
    /**
     * Draws nothing while transitioning and the scores table while the popup is open; otherwise
     * the background, bars and panel, the board image once growth is done, and the current page
     * once showMenu is on.
     */
    protected void paint(Graphics g)   {
        if(!popupOpen)  {
            
            if(transitioning==false)    {
            
                // Growth ends here rather than in the thread, once both panel dimensions have
                // reached their targets.
                if(panelHeight>=this.getHeight()-2*topBar.getHeight()-12 && panelWidth>=this.getWidth()-12)	
                    expanding=false;	


                g.setColor(clearColor);
                g.fillRect(0,0,getWidth(),getHeight());
                
                // Draw scrolling checkerboard background
                g.setColor(gridColor);

                
                // Draws gridCount rows of squares at a stride of two cells, odd rows shifted left
                // one cell for the checker; the extra -cellSize in y starts row 0 above the top,
                // so the scroll leaves no gap there. With both offsets 1, row 1 column 0 lands at
                // x -15, y 1.
                for (int i = 0; i < gridCount; i++)
		   for (int j = 0; j < gridCount; j++)
		       if (i % 2 == 0) 
			   g.fillRect(gridOffsetX+j*(cellSize*2),gridOffsetY+i*cellSize-cellSize, cellSize, cellSize);
		       else 
			   g.fillRect(gridOffsetX+j*(cellSize*2)-cellSize, gridOffsetY+i*cellSize-cellSize, cellSize, cellSize);
                
                
                
                g.drawImage(topBar,0,0,Graphics.TOP|Graphics.LEFT);
                g.drawImage(bottomBar,0,getHeight()-bottomBar.getHeight(),Graphics.TOP|Graphics.LEFT);
                
                g.setColor(boardColor);
                g.fillRect(panelX,panelY,panelWidth,panelHeight);

                g.setColor(gridColor);
                // The outline sits one pixel outside the panel on every side.
                g.drawRect(panelX-1,panelY-1,panelWidth+1,panelHeight+1);
            }
                
            
            
            if(!transitioning)  {
                
                // The menu appears only after the fill sweep has ended.
                if(!filling && subScreen<0)
                    showMenu=true;
                
                // Growth finishes before the sweep starts, and from then on the board is drawn
                // each frame, so the sweep is seen as it happens.
                if(!expanding)
                    g.drawImage(boardImage,panelX,panelY,Graphics.TOP|Graphics.LEFT);
                
                if(showMenu)    
                    drawCurrentScreen(g);	
            }
        } else
            drawScores(g);
   }	
    /**
     * Pages 0, 2, 4 and 6 act when painted rather than drawing: 0 resumes or starts a tournament
     * through drawConfirm, 2 loads record 3 and opens the scores popup for the next paint, and 4
     * and 6 set the help or quit flag and end the loop.
     */
    private void drawCurrentScreen(Graphics g)    {
        switch(screen)  {
            case 0:confirmDelete=false;
                   scores=game.store.readRecord(2);
                   
                   drawConfirm(g);
                   break;
            
            case 1:drawSubMenu(g);
                   break;
            
            case 2:scores=game.store.readRecord(3);
                   
                   popupOpen=true;
                   break;
            
            case 3:drawOptions(g);
                   break;
            
            case 4:helpRequested=true;
                   
                   running=false;
                   break;
                
            case 5:drawAbout(g);
                   break;
            
            case 6:quitRequested=true;
                   
                   running=false;
                   break;
            
            // With no page open, shows only the page title over a tile, with arrows.
            case -1:g.drawImage(gridTile,panelX,panelY+5,Graphics.TOP|Graphics.LEFT);
                    g.drawImage(renderTitle(screenTitles[titleIndex]),(screenWidth-defaultFont.stringWidth(screenTitles[titleIndex]))/2,panelY+5,Graphics.TOP|Graphics.LEFT);
                    drawArrows(g,panelY+5+(gridTile.getHeight()-arrows.getHeight())/2);
                    break;
        }
    }
    
    
    /**
     * Returns the cached title image, rebuilt only when a key has been pressed since the last
     * build and line differs from lastText; between key presses it returns the same image whatever
     * line is passed. The image is the text in textColor on a gridColor background, sized to the
     * default font.
     */
    private Image renderTitle(final String line)  {
        if(textDirty)   {
            if(line.compareTo(lastText.toString())!=0)    {
                lastText.setLength(0);
                lastText.append(line);
                
                textImage=null;
                textImage=Image.createImage(defaultFont.stringWidth(line),defaultFont.getHeight());
                gc=textImage.getGraphics();

                gc.setFont(defaultFont);

                gc.setColor(gridColor);
                gc.fillRect(0,0,defaultFont.stringWidth(line),defaultFont.getHeight());
                gc.setColor(textColor);
                gc.drawString(line,0,0,Graphics.TOP|Graphics.LEFT);
            }
            textDirty=false;
        }
        return(textImage);
    }
    
    /**
     * Works like renderTitle with titleFont but without the text comparison: after a key press the
     * first call rebuilds labelImage from its line, and later calls reuse it until the next key.
     */
    private Image renderLabel(final String line)    {
        if(labelDirty)  {
            labelImage=null;
            labelImage=Image.createImage(titleFont.stringWidth(line),titleFont.getHeight());
            gc=labelImage.getGraphics();
            
            gc.setFont(titleFont);

            gc.setColor(gridColor);
            gc.fillRect(0,0,titleFont.stringWidth(line),titleFont.getHeight());
            gc.setColor(textColor);
            gc.drawString(line,0,0,Graphics.TOP|Graphics.LEFT);

            
            
            labelDirty=false;
        }
        
        return(labelImage);
    }
    
    /**
     * Draws one sweep step into boardImage through gc: a 2-pixel dash at x = fillStep on every
     * sixth row and one at y = fillStep on every sixth column, so a 6-pixel grid grows rightward
     * and downward. A board 156 high gives rows 0, 6, ... 156, counting down from 156/6 = 26.
     */
    private void drawFillPattern()  {
        if(filling) {
            gc.setColor(redLevel,greenLevel,blueLevel);
            
            for(int i=boardImage.getHeight()/6;i>=0;i--)
                gc.drawLine(fillStep,i*6,fillStep+1,i*6);
            
            for(int j=boardImage.getWidth()/6;j>=0;j--)
                gc.drawLine(j*6,fillStep,j*6,fillStep+1);
                

        }
    }
    
    /**
     * Recenters the panel's starting point and records the new size, which the animator's growth
     * targets and the drawing code read.
     */
    public void sizeChanged(int width,int height)   {
        panelX=width/2;
        panelY=height/2;
        
        screenWidth=width;
        screenHeight=height;
    
    }
}
