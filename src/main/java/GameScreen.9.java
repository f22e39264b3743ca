/*
 * Runs the menu screens of a game canvas: main menu, statistics, the ship build carousel with its
 * part-slot panel, a mission picker and a building picker. All state is static and each screen
 * method is called once per frame. On the first frame (screenInit) a screen resets its cursor.
 * When needsRedraw for the current menuDepth is set, it repaints an offscreen buffer between
 * beginOffscreen and endOffscreen; otherwise drawBackground blits that buffer and blinking
 * overlays are drawn over it. Input is read from keyStates, where a negative entry counts as a
 * press. handleDpad moves cursor[menuDepth] and reports a confirm, and navigateMenu or popMenu
 * then leave the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Per-ship rows indexed by stateBytes[0]. Column 2 is a sprite index, column 3 a text key,
     * column 4 a frame of sprite 49, and column 5 a turret frame. A positive column 5 draws the
     * turret overlay, and a negative one makes the carousel skip slot 1.
     */
    static final int[][] levelTable;
    private static int unlockTotal;
    private static boolean dialogOpen;
    private static int dialogSelection;
    static Graphics graphics;
    /**
     * A negative entry is read as a press of that key. Index 19 pops the current menu on every
     * screen here.
     */
    static byte[] keyStates;
    private static int looped;
    private static int currentState;
    private static int previousState;
    private static boolean screenInit;
    /**
     * One cursor per menu depth, so returning to a shallower menu finds its own selection
     * unchanged.
     */
    private static int[] cursor;
    /**
     * Per-depth flag that forces the offscreen buffer to be repainted. Each screen clears it after
     * repainting.
     */
    private static boolean[] needsRedraw;
    private static int menuDepth;
    /**
     * Index 0 holds the ship row, 1 the mission group, 2 the chosen mission, and 4 the chosen
     * building, where a negative value means none.
     */
    static byte[] stateBytes;
    static boolean enabled;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyType;
    private static int[][] optionLabelKeys;
    private static byte[][][] enemyParams;
    private static byte[] bonusLevels;
    private static int[] currentValues;
    private static int[] maxValues;
    /**
     * Committed option per ship and category. cellFlags holds the previewed option per category,
     * which the build screens compare against.
     */
    private static byte[][] chosenIndexes;
    /**
     * Previewed option for each of the 9 categories. It is reset from chosenIndexes when the
     * carousel moves and is set from the cursor while browsing a slot.
     */
    private static byte[] cellFlags;
    private static int[][] cellFlags2;
    private static short[][] paletteRects;
    private static int[][][] frameRects;
    private static boolean metric;
    private static int completionPercent;
    private static int[] statCounts;
    private static byte[][] medals;
    private static int credits;
    private static int laughBalance;
    private static int rankIndex;
    static int stage;
    static int phase;
    static SpriteSheet[] sprites;
    static int score;
    private static SpriteSheet[] fonts;
    static SpriteSheet mainSprite;
    static int timer;
    static int level;
    static int mode;
    static int[] slots;
    static int[] counts;
    static int step;
    static short[][] shapes;
    static short[][] paths;
    static short[][] tracks;
    static int[] colors;
    static int[] offsets;
    private static int[] bonusPercents;
    /**
     * Per main-menu entry: -1 shows no marker, 0 means a marker is pending, and a positive value
     * is the marker's x position once the entry's text width is known.
     */
    private static int[] newMarkX;
    private static int selectedCategory;
    /**
     * Forces drawBuildMenu to repaint its panel once, for example after a purchase changes what is
     * owned.
     */
    private static boolean refreshBuild;
    /**
     * Horizontal carousel offset. It is set to ±30 on a move and eased back to 0 by 12 per frame.
     */
    private static int slideOffset;
    private static String profileName;
    private static int[] requiredShip;
    private static byte[][] missionStates;
    private static byte[] unlockStates;
    private static byte[] buildingStates;
    /**
     * Per category and option: 0 is locked, 1 is purchasable, and 2 is owned. Option 0 is never
     * tested for the purchase path.
     */
    private static byte[][] partStates;

    /**
     * Paints the main menu once per entry into the screen or on request, then every frame blits
     * it, blinks the "new" markers and handles selection or going back.
     */
    private static void drawMainMenu()
    {
        byte shipId=stateBytes[0];
        if (screenInit)
        {
            cursor[menuDepth]=0;
        }
        if (screenInit || needsRedraw[menuDepth])
        {
            beginOffscreen();
            if (screenInit)
            {
                for (int i=0; i<4; i++)
                {
                    newMarkX[i]=-1;
                }

                for (int i=1; i<unlockStates.length; i++)
                {
                    if (unlockStates[i]==1)
                    {
                        newMarkX[0]=0;
                        break;
                    }
                }

                for (int i=0; i<partStates.length; i++)
                {
                    for (int j=1; j<partStates[i].length; j++)
                    {
                        if (partStates[i][j]==1)
                        {
                            newMarkX[1]=0;
                            break;
                        }
                    }

                }

                for (int i=0; i<buildingStates.length; i++)
                {
                    if (buildingStates[i]==1)
                    {
                        newMarkX[2]=0;
                        break;
                    }
                }
                // The panel is drawn only on the first frame, so later repaints caused by cursor
                // movement keep it and redraw only the text rows.
                drawResultPanel(graphics,new StringBuffer().append(MathUtil.getText(174)).append("\n").toString(),13,11,120,MathUtil.getText(2),MathUtil.getText(1),false,true);

                fonts[2].setPalette(0);
                drawTextLine(profileName,2,137,20,1);

                int frame=levelTable[shipId][4];
                int image=levelTable[shipId][2];

                sprites[image].setPalette(chosenIndexes[shipId][0]);
                sprites[image].drawFrame(graphics,0,170,105,0);
                sprites[49].drawFrame(graphics,frame,45,60,0);

                // The turret is positioned relative to the hull frame's offset so it stays
                // attached to whichever hull frame is chosen.
                if (levelTable[shipId][5]>0)
                {
                    int yo=sprites[image].getOffsetY(0,0);
                    int xo=sprites[image].getOffsetX(0,0);
                    sprites[9].setPalette(chosenIndexes[shipId][1]);

                    sprites[9].drawFrame(graphics,levelTable[shipId][5],xo+170,yo+105,0);
                }
            }

            byte building;

            // The selected building is drawn through a clip at y 359 so its lower part is hidden
            // behind the menu. The clip is restored to the full 240×400 afterwards.
            if ((building=stateBytes[4])>=0)
            {
                int frame0=MenuData.buildings[building][1];

                drawValueBarClip(0,0,240,359);

                sprites[frame0].setPalette(0);
                sprites[frame0].drawFrame(graphics,0,-40,350,0);

                drawValueBarClip(0,0,240,400);
            }

            int y=160;

            for (int i=0; i<MenuData.menuKeys.length; i++)
            {
                // Frame 0 highlights the entry under the cursor and frame 1 is used for the rest.
                int frame=1;

                if (cursor[menuDepth]==i)
                {
                    frame=0;
                }

                fonts[2].setPalette(frame);
                measureText(MenuData.menuKeys[i],2,80,y,6);

                // place the "new" marker right after the entry's text
                if (newMarkX[i]==0)
                {
                    newMarkX[i]=80+getLastTextWidth()+4;
                }
                sprites[34].drawFrame(graphics,MenuData.menuFrames[i],60,y+2,0);

                y+=40;
            }
            needsRedraw[menuDepth]=false;
            endOffscreen();
        }
        drawBackground();

        for (int i=0; i<MenuData.menuKeys.length; i++)
        {
            // looped%10<5 shows the marker for 5 frames out of every 10, which gives the blink.
            if (newMarkX[i]>0 && (looped%10)<5)
            {
                sprites[34].drawFrame(graphics,24,newMarkX[i],160+i*40-4,0);
            }
        }

        drawCursorIcon(true,10,160+cursor[menuDepth]*40+2,true);

        if (handleDpad(menuDepth,MenuData.menuKeys.length,11,12,true))
        {
            navigateMenu(cursor[menuDepth]);
        }

        // After going back, landing at depth 1 plays sound 0 once.
        if (keyStates[19]<0)
        {
            popMenu();

            if (menuDepth==1)
            {
                MathUtil.playSound(0,0,1);
            }
        }
    }

    /**
     * Tallies medals, unlocks and buildings on the first frame and paints them once to the
     * offscreen buffer. Later frames only blit the buffer and wait for back.
     */
    private static void drawStatsScreen()
    {
        if (screenInit)
        {
            // The counts are zeroed before tallying, so re-entering the screen does not add to the
            // previous totals.
            for (int i=0; i<statCounts.length; i++)
            {
                statCounts[i]=0;
            }

            // Medal values 0, 1 and 2 go into counts 0 to 2. Any other value is not counted.
            for (int i=0; i<medals.length; i++)
            {
                for (int j=0; j<medals[i].length; j++)
                {
                    if (medals[i][j]==0)
                    {
                        statCounts[0]++;
                    }
                    else
                        if (medals[i][j]==1)
                        {
                            statCounts[1]++;
                        }
                        else
                            if (medals[i][j]==2)
                            {
                                statCounts[2]++;
                            }
                }

            }

            for (int i=0; i<unlockStates.length; i++)
            {
                if (unlockStates[i]==2)
                {
                    statCounts[3]++;
                }
            }

            for (int i=0; i<buildingStates.length; i++)
            {
                if (buildingStates[i]!=0)
                {
                    statCounts[4]++;
                }
            }

            beginOffscreen();

            drawResultPanel(graphics,MathUtil.getText(185),13,11,0,MathUtil.getText(2),null,false,true);

            if (profileName!=null)
            {
                fonts[1].setPalette(0);
                drawTextLine(profileName,1,120,45,17);
            }

            fonts[1].setPalette(0);
            drawTextPlain(306,1,120,75,17);

            fonts[2].setPalette(2);
            // The rank text is the key 307 offset by rankIndex, so rank 0 uses key 307.
            drawTextPlain(307+rankIndex,2,120,95,17);

            fonts[1].setPalette(0);

            drawTextLineAt(MathUtil.getText(188),1,135,340,10,false);
            drawTextLineAt(new StringBuffer().append(String.valueOf(completionPercent)).append("%").toString(),1,140,340,6,false);

            fonts[0].setPalette(0);
            fonts[1].setPalette(0);

            int row=130;

            for (int i=0; i<5; i++)
            {
                drawTextLineAt(MathUtil.getText(StatLabels.iconIds[i]),1,135,row,24,false);
                String s=String.valueOf(statCounts[i]);

                // Unlocks are shown against unlockTotal and buildings against a fixed 3. For
                // example, 2 unlocks out of 5 prints "2/5".
                if (i==3)
                {
                    s+=new StringBuffer().append("/").append(unlockTotal).toString();
                }
                else
                    if (i==4)
                    {
                        s+=new StringBuffer().append("/3").toString();
                    }

                drawTextLineAt(s,1,140,row,20,false);
                row+=20;
            }

            endOffscreen();
        }
        drawBackground();

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

    /**
     * Lists the options of selectedCategory under the build panel, shows the stat bars for the
     * hovered option, and handles buying or equipping it. Category 0 lists colour swatches from
     * cellFlags2, and the other categories list named options with prices.
     */
    private static void drawSlotPanel()
    {
        int f1=0;
        byte shipId=stateBytes[0];
        int y=242;
        byte cursorRange=enemyType[selectedCategory];

        // drawBuildMenu runs first. When state is 30 and a repaint is due, it leaves the offscreen
        // buffer open, and the endOffscreen below closes it.
        drawBuildMenu(selectedCategory);

        if (needsRedraw[menuDepth] || screenInit)
        {
            if (screenInit)
            {
                // The cursor starts on the option already equipped for this ship and category.
                cursor[menuDepth]=chosenIndexes[shipId][selectedCategory];
            }

            graphics.setColor(0x50f0f8);
            graphics.fillRect(8,226,186,112);
            graphics.setColor(0x000000);
            graphics.fillRect(9,227,184,110);

            if (selectedCategory==0)
            {
                for (int i=0; i<cellFlags2[shipId].length; i++)
                {
                    if (i==cursor[menuDepth])
                    {
                        graphics.setColor(0x54d7ff);
                        graphics.fillRect(26,y-2,104,19);
                    }
                    graphics.setColor(cellFlags2[shipId][i]);
                    graphics.fillRect(28,y,100,15);
                    y+=23;
                }
            }
            else
            {
                // Text frame 1 marks the hovered row, frame 2 the equipped row, and frame 0 the
                // other rows.
                for (int i=0; i<cursorRange; i++)
                {
                    if (cursor[menuDepth]==i)
                    {
                        fonts[0].setPalette(1);
                    }
                    else
                        if (chosenIndexes[shipId][selectedCategory]==i)
                        {
                            fonts[0].setPalette(2);
                        }
                        else
                        {
                            fonts[0].setPalette(0);
                        }

                    String s10;

                    if (i==0)
                    {
                        s10=MathUtil.getText(250);
                    }
                    else
                    {
                        s10=new StringBuffer().append(MathUtil.getText(optionLabelKeys[selectedCategory][i])).append(" ").append(i).toString();
                    }

                    drawTextLine(s10,0,43,y,20);

                    // Only purchasable options show a price, which is the stored value times 1000.
                    // For example, 5 shows as formatNumber(5000).
                    if (partStates[selectedCategory][i]==1)
                    {
                        s10=formatNumber(enemyParams[selectedCategory][i][0] * 1000);
                        drawTextLine(s10,0,168,y,24);
                    }

                    y+=23;
                }

            }
            endOffscreen();

            needsRedraw[menuDepth]=false;
        }

        drawBackground();
        short[] ok=paletteRects[stateBytes[0]];
        // maxValues comes from the previewed options and currentValues from the equipped ones.
        // Below, i1 is the equipped value and i2 the previewed value of each stat.
        calcStatTotals(maxValues, cellFlags);
        calcStatTotals(currentValues,chosenIndexes[stateBytes[0]]);

        int yp=105;
        int yo=0;

        if (isNativeTextMode())
        {
            // In native text mode the rows move up by a quarter of the font height and the bars
            // move back down by the same amount, keeping them level with the text.
            yo=getFontHeight(0)>>2;
            yp=105-yo;
        }

        for (int i=0; i<4; i++)
        {
            fonts[1].setPalette(1);

            // Stat i reads entry i+1 of the totals, matching the i+1 index used for bonusPercents
            // and bonusLevels in drawValueBar.
            int i1 = scaleByPercent(ok[i], i+1, currentValues);
            int i2 = scaleByPercent(ok[i], i+1, maxValues);

            drawValueBar(i1,i2,i,97,yp+yo);
            if  (i==0)
            {
                // Range takes text key 32 in metric mode and 33 otherwise.
                int localize=33;

                if (metric)
                {
                    localize=32;
                }

                // range is stored in km; 1609 m per mile
                if (!metric)
                {
                    // For example, a stored 3218 becomes 3218*1000/1609 = 2000.
                    f1=(i2*1000)/1609;
                }
                else
                {
                    f1=i2;
                }

                String s11=new StringBuffer().append(f1).append(" ").append(MathUtil.getText(localize)).toString();

                drawTextLineAt(s11,1,169,yp,20,false);

                // When preview and equipped differ, the number is redrawn in frame 4 if the
                // preview is higher and frame 3 if it is lower.
                if (i1!=i2)
                {
                    int f3;

                    if (i1<i2)
                    {
                        f3=4;
                    }
                    else
                    {
                        f3=3;
                    }

                    fonts[1].setPalette(f3);
                    drawTextLineAt(new StringBuffer().append(f1).append("").toString(),1,169,yp,20,false);
                }
            }
            else if (i==2)
            {
                // Stat 2 is stored in tenths and printed with one decimal. For example, 57 prints
                // as "5.7".
                String s9=new StringBuffer().append(i2/10).append(".").append(i2%10).toString();

                drawTextLineAt(new StringBuffer().append(s9).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                if (i1!=i2)
                {
                    int f3=3;

                    // For stat 2 the frame choice is reversed, so a higher preview is drawn in
                    // frame 3.
                    if (i1<i2)
                    {
                        f3=3;
                    }
                    else
                    {
                        f3=4;
                    }

                    fonts[1].setPalette(f3);
                    drawTextLineAt(s9,1,169,yp,20,false);
                }
            }
            else
            {
                int f2=i2;

                drawTextLineAt(new StringBuffer().append(f2).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                if (i1!=i2)
                {
                    int f3;

                    if (i1<i2)
                    {
                        f3=4;
                    }
                    else
                    {
                        f3=3;
                    }

                    fonts[1].setPalette(f3);
                    drawTextLineAt(new StringBuffer().append(f2).append("").toString(),1,169,yp,20,false);
                }
            }
            yp+=14;
        }

        // While the dialog is open, the frame ends after handling the dialog, so the list and
        // d-pad below are not processed.
        if (dialogOpen)
        {
            String st="";
            // ib stays 1, with text 25 or an empty string, unless the part is purchasable and
            // credits cover the cost. In that case text 20 is shown, ib becomes 0 and the cost is
            // printed.
            int ib=1;

            f1=cursor[menuDepth];

            int cost=1000*enemyParams[selectedCategory][f1][0];

            if (partStates[selectedCategory][f1]==1)
            {
                if (credits<cost)
                {
                    st=MathUtil.getText(25);
                }
                else
                {
                    st=MathUtil.getText(20);
                    ib=0;
                }
            }

            int result=drawDialog(st,ib,186,184,100);

            if (ib==0)
            {
                fonts[1].setPalette(3);
                drawTextLineAt(formatNumber(cost),1,120,209,17,false);
            }

            switch (result)
            {
                // A result of 1 marks the part owned, moves the cost from credits to laughBalance,
                // saves, and flags both the list and the build panel for repaint. Any result ends
                // the frame.
                case 1:try
                {
                    partStates[selectedCategory][f1]=2;
                    credits-=cost;
                    laughBalance+=cost;
                    saveGame();
                    needsRedraw[menuDepth]=true;
                    refreshBuild=true;
                    return;
                }
                catch (Exception e){
                    return;
                }

                default: return;
            }
        }

        for (int i=0; i<cursorRange; i++)
        {
            int yPos=242+i*23;

            if (cursor[menuDepth]==i)
            {
                // The cursor arrow bobs 2 pixels left for half of every 10 frames.
                int yi=(looped%10<5)?0:-2;

                sprites[48].drawFrame(graphics,7,12+yi,yPos,0);
            }

            // Lock and "new" icons appear only on options above 0 in categories 2 and up. Locked
            // options get a steady lock and purchasable ones a blinking marker.
            if (i>0 && selectedCategory>1)
            {
                if (partStates[selectedCategory][i]==0)
                {
                    sprites[34].drawFrame(graphics,20,24,yPos-3,0);
                }
                else
                {
                    if (partStates[selectedCategory][i]==1)
                    {
                        if ((looped%10)<5)
                        {
                            sprites[34].drawFrame(graphics,24,24,yPos,0);
                        }
                    }
                }
            }

            if (partStates[selectedCategory][cursor[menuDepth]]==0)
            {
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0,382,120,18);
            }
        }

        // The list length is the swatch count for category 0 and enemyType for the other
        // categories.
        if (handleDpad(menuDepth,selectedCategory==0?cellFlags2[shipId].length:(int)enemyType[selectedCategory],11,12,true))
        {
            // Confirming a purchasable option opens the buy dialog. Confirming an owned option
            // equips it, returns with navigateMenu(0) and saves. A locked option does nothing.
            if (selectedCategory!=0 && cursor[menuDepth]>0 && partStates[selectedCategory][cursor[menuDepth]]==1)
            {
                dialogOpen=true;
                dialogSelection=1;
            }
            else
                if (partStates[selectedCategory][cursor[menuDepth]]!=0)
                {
                    chosenIndexes[shipId][selectedCategory]=(byte)cursor[menuDepth];
                    navigateMenu(0);
                    saveGame();
                }
        }

        // Any movement key copies the hovered option into the preview, so the build panel and bars
        // show it before it is equipped.
        if (keyStates[11]<0 || keyStates[3]<0 || keyStates[12]<0 || keyStates[9]<0)
        {
            cellFlags[selectedCategory]=(byte)cursor[menuDepth];
        }

        if (keyStates[19]<0)
        {
            // Going back discards the preview by moving the cursor back to the equipped option.
            cursor[menuDepth]=chosenIndexes[shipId][selectedCategory];
            popMenu();
        }
    }

    /**
     * Runs the build carousel. The cursor selects a category, and the entry one past the last
     * category finishes the build. Left and right moves start a slide animation and drop the
     * previews of the categories involved.
     */
    private static void updateSlotChoice()
    {
        if (screenInit)
        {
            // Coming from state 22 starts at the first category. Otherwise the cursor returns to
            // the category last opened.
            if (previousState==22)
            {
                cursor[menuDepth]=0;
            }
            else
            {
                cursor[menuDepth]=selectedCategory;
            }

            byte shipId=stateBytes[0];

            // The previews start equal to the equipped options for all 9 categories.
            for (int i=0; i<9; i++)
            {
                cellFlags[i]=chosenIndexes[shipId][i];
            }
        }

        byte shipId=stateBytes[0];
        drawBuildMenu(cursor[menuDepth]);

        drawCursorIcon(false,40,178,true);
        drawCursorIcon(true,200,178,true);

        // Confirming a category opens its slot panel with navigateMenu(0). Confirming the extra
        // last entry resets selectedCategory and takes navigateMenu(1).
        if (handleDpad(menuDepth,enemyY.length+1,13,14,true))
        {
            if (cursor[menuDepth]!=enemyY.length)
            {
                selectedCategory=cursor[menuDepth];
                navigateMenu(0);
            }
            else
            {
                selectedCategory=0;
                navigateMenu(1);
            }
        }

        // When neither key 13 nor key 5 is pressed, a press of key 14 or key 7 slides the icons
        // from the right. Otherwise a left slide is started.
        if (keyStates[13]>=0 && keyStates[5]>=0)
        {
            if (keyStates[14]<0||keyStates[7]<0)
            {
                slideOffset=30;

                if (cursor[menuDepth]!=enemyY.length)
                {
                    int f1;
                    // f2 is the category just left, one step back modulo 9. For example, cursor 0
                    // gives 8.
                    int f2=(cursor[menuDepth]+9-1)%9;

                    // Ships with a negative turret column have no slot 1, so a cursor landing on 1
                    // is pushed on to 2.
                    if (levelTable[shipId][5]<0 && cursor[menuDepth]==1)
                    {
                        cursor[menuDepth]=(cursor[menuDepth]+1)%9;
                    }

                    f1=cursor[menuDepth];
                    // Both the new and the previous category lose any previewed option, going back
                    // to the equipped one.
                    cellFlags[f1]=chosenIndexes[shipId][f1];
                    cellFlags[f2]=chosenIndexes[shipId][f2];
                }
            }
        }
        else
        {
            slideOffset=-30;

            if (cursor[menuDepth]!=enemyY.length)
            {
                int f1;
                // f4 is the category just left, one step forward modulo 9. For example, cursor 8
                // gives 0.
                int f4=(cursor[menuDepth]+1)%9;

                if (levelTable[shipId][5]<0 && cursor[menuDepth]==1)
                {
                    cursor[menuDepth]=(cursor[menuDepth]+9-1)%9;
                }

                f1=cursor[menuDepth];

                cellFlags[f1]=chosenIndexes[shipId][f1];
                cellFlags[f4]=chosenIndexes[shipId][f4];
            }
        }

        // The slide eases by 12 per frame and is clamped at 0. For example, 30 goes to 18, then 6,
        // then 0.
        if (slideOffset>0)
        {
            slideOffset-=12;

            if (slideOffset<0)
            {
                slideOffset=0;
            }
        }
        else
            if (slideOffset<0)
            {
                slideOffset+=12;
                if (slideOffset>0)
                {
                    slideOffset=0;
                }
            }

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

    /**
     * Draws the shared build panel for the given slot. It paints the stat header when the screen
     * opens or on request, repaints the ship preview in state 30, and draws the five-icon carousel
     * and slot captions. In state 30 it can leave the offscreen buffer open for drawSlotPanel.
     */
    private static void drawBuildMenu(int slot)
    {
        byte shipId=stateBytes[0];

        if (screenInit || refreshBuild)
        {
            beginOffscreen();
            slideOffset=0;

            drawResultPanel(graphics,MathUtil.getText(180),14,11,160,MathUtil.getText(2),MathUtil.getText(1),false,true);

            graphics.setColor(0);
            graphics.fillRect(0,35,240,125);

            sprites[33].drawFrame(graphics,1,120,35,0);
            int frame=levelTable[shipId][4];
            sprites[49].drawFrame(graphics,frame,45,50,0);

            short[] ok=paletteRects[stateBytes[0]];

            calcStatTotals(maxValues, cellFlags);
            calcStatTotals(currentValues,chosenIndexes[stateBytes[0]]);

            int yp=105;
            int yo=0;

            if (isNativeTextMode())
            {
                yo=getFontHeight(0)>>2;
                yp=105-yo;
            }

            for (int i=0; i<4; i++)
            {
                int f1=0;

                fonts[1].setPalette(1);

                String str=MenuData.statNames[i];
                drawTextLineAt(str,1,95,yp,24,false);
                sprites[34].drawFrame(graphics,21,97,yp+yo,0);

                // Stat bars and values are drawn only in state 29. In other states just the names
                // and empty bar frames are painted.
                if (currentState==29)
                {
                    int i1 = scaleByPercent(ok[i], i+1, currentValues);
                    int i2 = scaleByPercent(ok[i], i+1, maxValues);

                    drawValueBar(i1, i2, i, 97, yp + yo);
                    if  (i==0)
                    {
                        int localize=33;

                        if (metric)
                        {
                            localize=32;
                        }

                        if (!metric)
                        {
                            f1=(i2*1000)/1609;
                        }
                        else
                        {
                            f1=i2;
                        }

                        String s11=new StringBuffer().append(f1).append(" ").append(MathUtil.getText(localize)).toString();

                        drawTextLineAt(s11,1,169,yp,20,false);

                        if (i1!=i2)
                        {
                            int f3;

                            if (i1<i2)
                            {
                                f3=4;
                            }
                            else
                            {
                                f3=3;
                            }

                            fonts[1].setPalette(f3);
                            drawTextLineAt(new StringBuffer().append(f1).append("").toString(),1,169,yp,20,false);
                        }
                    }
                    else if (i==2)
                    {
                        String s9=new StringBuffer().append(i2/10).append(".").append(i2%10).toString();

                        drawTextLineAt(new StringBuffer().append(s9).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                        if (i1!=i2)
                        {
                            int f3=3;

                            if (i1<i2)
                            {
                                f3=3;
                            }
                            else
                            {
                                f3=4;
                            }

                            fonts[1].setPalette(f3);
                            drawTextLineAt(s9,1,169,yp,20,false);
                        }
                    }
                    else
                    {
                        drawTextLineAt(new StringBuffer().append(i2).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                        if (i1!=i2)
                        {
                            int f3;

                            if (i1<i2)
                            {
                                f3=4;
                            }
                            else
                            {
                                f3=3;
                            }

                            fonts[1].setPalette(f3);
                            drawTextLineAt(new StringBuffer().append(i2).append("").toString(),1,169,yp,20,false);
                        }
                    }
                }

                yp+=14;
            }

            endOffscreen();
        }

        // The hull and turret are painted from the previewed options in cellFlags, so browsing a
        // slot shows the candidate part on the ship.
        if ((needsRedraw[menuDepth] && currentState==30) || screenInit)
        {
            beginOffscreen();
            int img=levelTable[shipId][2];
            sprites[img].setPalette(cellFlags[0]);
            sprites[img].drawFrame(graphics,0,140,93,0);

            if (levelTable[shipId][5]>0)
            {
                int yo=sprites[img].getOffsetY(0,0);
                int xo=sprites[img].getOffsetX(0,0);
                sprites[9].setPalette(cellFlags[1]);

                sprites[9].drawFrame(graphics,levelTable[shipId][5],xo+140,yo+93,0);
            }

            endOffscreen();
        }

        // In state 30 with a repaint due, the buffer is opened again and left open, so the
        // caller's list is drawn into it. Otherwise the buffer is blitted.
        if (currentState==30 && (needsRedraw[menuDepth] || screenInit))
        {
            beginOffscreen();
        }
        else
        {
            drawBackground();
        }

        // State 30 skips the carousel unless the screen just opened or a refresh was requested,
        // because it stays frozen behind the slot panel.
        if (currentState!=30 || screenInit || refreshBuild)
        {
            int nI = enemyY.length + 1;
            int x=60+slideOffset;
            int f1 = slot;

            // five visible icons; slot 1 is skipped for ships without it
            for (int i=slot; i<(f1+5); i++)
            {
                int f2 = (nI + i) % nI;

                if (levelTable[shipId][5]<0 && f2==1)
                {
                    f1++;
                }
                else
                {
                    if (f2==nI-1)
                    {
                        sprites[50].setPalette(0);
                        sprites[50].drawFrame(graphics,18,x,167,0);
                    }
                    else
                    {
                        int efID=enemyY[f2];

                        // Only the centred slot uses frame 0, and only once the slide has settled.
                        if (slot==f2 && slideOffset==0)
                        {
                            sprites[50].setPalette(0);
                        }
                        else
                        {
                            sprites[50].setPalette(1);
                        }
                        sprites[50].drawFrame(graphics,efID,x,167,0);

                        // Categories from 2 up blink a marker when any of their options is
                        // purchasable, and only in state 29.
                        if (f2>1)
                        {
                            for (int j=1; j<partStates[f2].length; j++)
                            {
                                if (partStates[f2][j]==1 && ((looped%10)<5) && currentState==29)
                                {
                                    sprites[34].drawFrame(graphics,24,x+2,164,0);
                                    break;
                                }
                            }
                        }
                    }
                    x+=30;
                }
            }

            // Sprite 30 is clipped at y 360 and the clip is then restored to the full screen.
            graphics.setClip(0,0,240,360);
            sprites[30].setPalette(0);
            sprites[30].drawFrame(graphics,0,173,400,0);
            graphics.setClip(0,0,240,400);

            fonts[2].setPalette(1);

            if (slot!=(nI-1))
            {
                int textLine;
                textLine=enemyX[slot];
                drawTextLine(MathUtil.getText(textLine),2,8,210,20);

                // Slots other than 0 also show the equipped option's label, followed by its number
                // when the option is above 0.
                if (slot!=0)
                {
                    fonts[1].setPalette(0);
                    drawTextLineAt(MathUtil.getText(optionLabelKeys[slot][chosenIndexes[shipId][slot]]),1,8,340,20,false);

                    if (chosenIndexes[shipId][slot]>0)
                    {
                        drawTextLineAt(new StringBuffer().append(" ").append(chosenIndexes[shipId][slot]).toString(),1,8+getLastTextWidth(),340,20,false);
                    }
                }
            }
            else
            {
                drawTextPlain(186,2,8,210,20);
            }
        }
        // A refresh request lasts for one frame only.
        refreshBuild=false;

        if (currentState==29)
        {
            needsRedraw[menuDepth]=false;
        }
    }

    /**
     * Draws one slanted stat bar 64 pixels wide starting at x 97. The overlap of the two values is
     * drawn in white-grey, and the gap between them in green or red depending on direction. The
     * full scale is the ship's base stat raised by its bonus percentage.
     */
    private static void drawValueBar(int p1, int p2, int p3, int fromX, int fromY)
    {
        short[] ok;
        ok=paletteRects[stateBytes[0]];

        // stat maximum including the bonus percentage of its upgrade level
        int f1 = ok[p3] * (100 + bonusPercents[p3+1] * bonusLevels[p3+1]) / 100;

        int width1;
        int width2;
        int cc;

        // width1 is always the smaller fill and width2 the larger. The colour shows which of the
        // two values is larger, and the colours are reversed for stat 2.
        if (p1<p2)
        {
            width1=(p1*64)/f1;
            width2=(p2*64)/f1;
            if (p3==2)
            {
                cc=0xff0000;
            }
            else
            {
                cc=0xc800;
            }
        }
        else
        {
            width1=(p2*64)/f1;
            width2=(p1*64)/f1;
            if (p3==2)
            {
                cc=0xc800;
            }
            else
            {
                cc=0xff0000;
            }
        }

        int x1=width1+97;
        int x2=width2+97;

        // Five rows, each shifted one pixel further left as they go down, give the bar its slant.
        // The lighter part runs from the larger fill to the bar end at 161.
        for (int a1=1; a1<6; a1++)
        {
            int ay=6-a1;

            if (x2<161)
            {
                graphics.setColor(0xf0f0f0);
                graphics.drawLine(((x2)+ay),(fromY+a1),(ay+161),(fromY+a1));
            }

            if (width1<width2)
            {
                graphics.setColor(cc);
                graphics.drawLine((x1+ay),(fromY+a1),(x2+ay),(fromY+a1));
            }
        }
    }

    /**
     * Shows the missions of group stateBytes[1] as pages and lets the player pick an unlocked one.
     * Mission 4 needs the group's required ship, and a dialog naming that ship is shown otherwise.
     */
    private static void updateUnitMenu()
    {
        if (screenInit)
        {
            // Returning from state 33 puts the cursor back on mission 4.
            if (previousState==33)
            {
                cursor[menuDepth]=4;
            }
            else
            {
                cursor[menuDepth]=0;
            }
        }

        drawDetailScreen(cursor[menuDepth]);

        drawCursorIcon(false,37,112,true);
        drawCursorIcon(true,203,112,true);

        byte ii=stateBytes[1];
        int ns=requiredShip[ii];

        if (dialogOpen)
        {
            short depth=fonts[1].metrics[2];
            drawDialog(MathUtil.getText(17), 1, 70, 200, 150);

            fonts[1].setPalette(1);

            // The second line is placed three line spacings below the first block, and the ship
            // name one spacing below it, in frame 3.
            int y1=measureText(initTextInput(MathUtil.getText(23),1,200),1,120,110,17);
            measureText(initTextInput(MathUtil.getText(24),1,200),1,120,y1+110+depth*3,17);

            int y2=y1+110+depth;
            fonts[1].setPalette(3);

            String s25=initTextInput(MathUtil.getText(levelTable[ns][3]),1,200);
            drawTextLine(s25,1,120,y2,17);

            return;
        }

        // Only missions with a non-zero state accept confirmation.
        if (handleDpad(menuDepth,frameRects[stateBytes[1]].length,13,14,true) && missionStates[stateBytes[1]][cursor[menuDepth]]!=0)
        {
            if (stateBytes[0]!=ns && cursor[menuDepth]==4)
            {
                dialogOpen=true;
                dialogSelection=1;
            }
            else
            {
                stateBytes[2]=(byte)cursor[menuDepth];
                // Missions whose first frameRects entry is 5 take navigateMenu(1) and all others
                // take navigateMenu(0). The chosen mission is marked with state 2 before leaving.
                if (frameRects[stateBytes[1]][cursor[menuDepth]][0]==5)
                {
                    navigateMenu(1);
                }
                else
                {
                    navigateMenu(0);
                }
                missionStates[stateBytes[1]][stateBytes[2]]=2;
            }
        }

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

    /**
     * Pages through buildings and shows either a locked silhouette with its requirement or the
     * unlocked building and its description. Confirming an unlocked building selects it as the
     * main-menu backdrop.
     */
    private static void drawTownScreen()
    {
        if (screenInit || needsRedraw[menuDepth])
        {
            // The cursor opens on the building already chosen, or on the first building when none
            // is chosen.
            if (screenInit)
            {
                if (stateBytes[4]<0)
                {
                    cursor[menuDepth]=0;
                }
                else
                {
                    cursor[menuDepth]=stateBytes[4];
                }
            }

            beginOffscreen();
            sprites[33].getFrameWidth(0);

            graphics.setColor(0x00000000);
            graphics.fillRect(0,120,240,290);

            sprites[33].drawFrame(graphics,0,120,110,0);

            int col = MenuData.buildings[cursor[menuDepth]][1];

            int fx=100-(sprites[col].getFrameWidth(0)>>1);
            sprites[col].setPalette(0);

            // Locked buildings use sprite frame 1 and get no confirm label in the panel.
            if (buildingStates[cursor[menuDepth]]==0)
            {
                sprites[col].setPalette(1);
            }

            drawValueBarClip(0,0,240,359);

            sprites[col].drawFrame(graphics,0,fx,330,0);

            drawValueBarClip(0,0,240,400);

            drawResultPanel(graphics, MathUtil.getText(179), 12, -1, 110, MathUtil.getText(2), buildingStates[cursor[menuDepth]]==0?null:MathUtil.getText(1), true, true);

            fonts[2].setPalette(1);
            drawTextPlain(MenuData.buildings[cursor[menuDepth]][0],2,120,112,17);
            fonts[2].setPalette(2);

            String str;

            if (buildingStates[cursor[menuDepth]]==0)
            {
                str=wrapText(new StringBuffer().append(MathUtil.getText(267)).append(MenuData.buildings[cursor[menuDepth]][3]).toString(),2,236);
            }
            else
            {
                int rk=MenuData.buildings[cursor[menuDepth]][2];
                str=initTextInput(MathUtil.getText(rk),2,236);
            }

            measureText(str,2,120,70,3);

            needsRedraw[menuDepth]=false;
            endOffscreen();
        }

        drawBackground();

        drawCursorIcon(false,37,112,true);
        drawCursorIcon(true,203,112,true);

        if (handleDpad(menuDepth,MenuData.buildings.length,13,14,true))
        {
            int buildId = cursor[menuDepth];

            // Locked buildings ignore confirmation. An unlocked one is stored in stateBytes[4],
            // its "new" state is cleared to 2, the game is saved and the menu closes.
            if (buildingStates[buildId]!=0)
            {
                stateBytes[4]=(byte)buildId;
                buildingStates[buildId]=2;
                saveGame();
                popMenu();
            }

        }

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

}
