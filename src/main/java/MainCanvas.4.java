import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	static byte[][][] frames;
	static byte[] scratchBuffer = new byte[252];
	static int screenId;
	static boolean needsRedraw;
	static Layer layerTable[][];
	static FrameSet actorList[];
	static byte command;
	
	static byte lastAction;
	static byte lastKey=(byte)-1;
	static int focusX=-1;
	static int focusIndex=-1;
	
	static Layer textRenderer;
	static Image backImage;
	static int itemIds[] = new int[16];
	static String menuLabels[] = new String[16];
	static int cursor2[] = new int[6];
	static byte difficulty = 2;
	static boolean actionPending;
	static byte colorMode = 0;
	static Graphics graphics = null;
	static long frameTime = 0L;
	static boolean actionPressed;
	static int menuState[] = new int[21];
	static Layer bgLayer;
	static Image icons[];
	static boolean exitRequested;
	static String exitMessage;
	private static void refreshLevel(int level)
	{
		FrameSet frameSet=actorList[0];
	
		// params[0] of 3 gives size 13 and half 3.
		int size = 2 * frameSet.params[0] + 7;
		int half = (size - 7) / 2;
		
		int prevRho = frameSet.params[6];
		int prevGamma = frameSet.params[8];
		// Only the low 8 bits of params[7] and params[9] are kept, both here and in menuState.
		int prevSector = frameSet.params[7] & 0xff;
		int prevBeta = frameSet.params[9] & 0xff;
		
		
		if(level > 0)
		{
			// Commands 62 to 64 set params[4] only and leave params[6..9] alone.
			if((command <= 64 ) && (command >= 62 ))
			{
				frameSet.params[4] = (level-1);
			}
			else
			{
				if(menuState[2] == 0)
				{
					if(command == 42)
						frameSet.params[7] = menuState[10];
					else 
					{
						int sector;
						if((sector = FrameSet.findEntry((level - 1), -1)) != -1)
						{
							frameSet.params[7] = sector;
						}
					}
					frameSet.params[6] = (level - 1);
				}
				else
				{
					if(command == 42)
						frameSet.params[9] = menuState[10];
					else
					{
						int beta;
						if((beta = FrameSet.findEntry(-1, (level - 1))) != -1)
						{
							frameSet.params[9] = beta;
						}
					}
					frameSet.params[8] = (level - 1);
				}
			}
		}
		menuState[11] = frameSet.params[8];
		menuState[12] = frameSet.params[9] & 0xFF;
		menuState[13] = frameSet.params[6];
		menuState[14] = frameSet.params[7] & 0xFF;
		
		FrameSet.levelFlags[half] = 0;
		Camera.reset(0);
		int i;
		int j;
		// Cached frame images are dropped from every layer before the reload.
		for (i=0;i<layerTable.length;i++)
		{
			if(layerTable[i] != null)
			{
				for (j=0;j<layerTable[i].length;j++)
				{
					if(layerTable[i][j] != null)
					{
						if(layerTable[i][j].frameImages != null)
						{
							layerTable[i][j].frameImages = null;
						}
					}
				}
			}
		}
		
		frameSet.load(size, 0, true);
		
		// The values chosen above are put back after loading, so they survive only in
		// menuState[11..14].
		frameSet.params[6] = prevRho;
		frameSet.params[8] = prevGamma;
		frameSet.params[7] = prevSector;
		frameSet.params[9] = prevBeta;
	}
	private static void handleTouch(FrameSet actor)
	{
		int xyPos[]={0,0};
		Camera.project(actor.position[0], actor.position[1], xyPos);
		short zone[] = null;
		
		if(screenId != 18 && command == 1)
		{
			int dx = focusX - Camera.viewX;
			int dy = focusIndex - Camera.viewY;
			int lengths = dx * dx + dy * dy;
			int distance;
			distance = GLoftMMN.sqrt(lengths);
			// A distance of 0 lands here, so the division below never divides by zero.
			if(distance < 11)
			{
				Camera.viewX = focusX;
				Camera.viewY = focusIndex;
				// lastKey holds -1 when no key is pending. Arriving hands the pending key on as
				// lastAction and clears it.
				if(lastKey == (byte)-1)
				{
					lastAction = 0;
				}
				else 
				{
					lastAction = lastKey;
				}
				lastKey = (byte)-1;
				return;
			}
			else
			{
				// move the view towards the focus point by 11 pixels (8.8 fixed point)
				int dyNorm;
				int dxNorm;
				// With dx=30, dy=40 and distance 50, the step is (153*11)>>8=6 and (204*11)>>8=8.
				// Truncation keeps the step at or under 11 pixels.
				dxNorm = (dx << 8)/distance;
				dyNorm = (dy << 8)/distance;
				
				dxNorm *= 11;
				dyNorm *= 11;
				Camera.viewX += dxNorm >> 8;
				Camera.viewY += dyNorm >> 8;
				return;
			}
		}
		if(command != 20 && command != 67)
		{
			byte find = 0;
			int zoneId = Camera.zoneAt(xyPos);
			if ((Camera.touched) || zoneId != -1)
			{
				int clickArea;
				if((clickArea = Camera.hitTest(xyPos)) != -1)
				{
					if( !((zone = Camera.zones[clickArea])[1] == focusX && zone[2] == focusIndex))
					{
						focusX = zone[1];focusIndex = zone[2];
						
						lastKey = command;
						lastAction = 1;
					}
				}
				
				if(Camera.touched)
				{
					// Moving the touch point far off screen stops the same touch from being
					// handled again.
					Camera.touchX = -10000;
					Camera.touchY = -10000;					
					if(zone != null)
					{
						focusX = zone[1];
						focusIndex = zone[2];
						Camera.viewX = focusX;
						Camera.viewY = focusIndex;
					}
					else
					{
						focusIndex=focusX=-1;
					}
					
					if(command == 0)
					{
						Camera.draw(graphics, true, true);
					}
				}
			}
		}
	}
	/**
	 * Returns true only when item 3 is chosen with action pressed. Passing selected0 of 1 resets
	 * the menu and does not apply a choice.
	 */
	private static boolean drawOptionsMenu(int i, int selected0)
	{
		int findex;
		graphics.setClip(0, 0, 130, 130);
		needsRedraw = true;
		if(selected0 == 1)
		{
			resetMenu(3, 0, true);
			cursor2[2] = i + 0;
			cursor2[3] = i + 1;
			
			for (findex=0; findex < 3; findex++)
			{
				itemIds[findex] = (i + findex) + 2;
			}
			itemIds[3] = i + 10;
			cursor2[5] = -1;
		}
		findex = cursor2[0];
		if(!((selected0 == 1) || !actionPressed))
		{
			if(screenId == 19)
			{
				graphics.drawImage(backImage, 0, 0, 20);
			}
			if(findex == 0)
			{
				GLoftMMN.soundOn =
					!GLoftMMN.soundOn;
				if(GLoftMMN.soundOn  && i == 0x1c)
					GLoftMMN.playSound(5);
				else
					GLoftMMN.stopSound();
			}
			else if(findex == 1)
			{
				// colorMode toggles between 0 and 1, and difficulty cycles through 0, 1 and 2.
				colorMode = (byte)((colorMode + 1) % 2);					
				if(colorMode == (byte)1)
					vibrate2(1000);
			}
			else if(findex == 2)
			{
				difficulty = (byte)((difficulty + 1) % 3);
				
				actionPending = false;
			}
			else if(findex == 3)
			{
				return true;
			}
		}
		// String i+5 is shown when the setting is on and i+6 when it is off.
		int aindex = 6;
		if (GLoftMMN.soundOn)
			aindex = 5;
		menuLabels[0] = new StringBuffer().append(": ").append(GLoftMMN.getString((i + aindex))).toString();
		aindex = 6;
		if (colorMode == 1)
			aindex = 5;
		menuLabels[1] = new StringBuffer().append(": ").append(GLoftMMN.getString((i + aindex))).toString();
		menuLabels[2] = new StringBuffer().append(": ").append(GLoftMMN.getString(((i + 7) + difficulty))).toString();
		if(((selected0 == 1) || needsRedraw) && backImage != null)
			graphics.drawImage(backImage, 65, 65, 3);
		moveCursor(false);
		drawMenu(graphics, false, false);
		return false;
	}
	private static void drawFooter(boolean bottomRight)
	{
		if(bottomRight)
			bgLayer.drawFrame(graphics, 2, 0, 130 - bgLayer.frameHeights[2], 0);
		bgLayer.drawFrame(graphics, 1, 130 - bgLayer.frameWidths[1], 130 - bgLayer.frameHeights[1], 0);
	}
	private static int blendColor(int color1, int color2, int alpha)
	{
		int mask = 0xff0000;
		int result = 0xff000000;
		// Alpha runs from 0 (color2 only) to 256 (color1 only). The result always has a full 0xff
		// alpha byte.
		if(alpha <= 0)
			return color2;
		if(alpha >= 256)
			return color1;
		// blend each RGB channel separately
		do
		{
			if(mask <= 0)
				break;
			// The red product can exceed int range, but the sum's low 32 bits are still right, and
			// the mask after the signed shift drops the sign-extended bits.
			result |= (color1 & mask) * alpha + (color2 & mask) * (256 - alpha) >> 8 & mask;
			mask >>= 8;
		} while(true);
		return result;
	}
	private static void drawGradient(int toColor, int fromColor)
	{
		// 34 bands of 3 pixels cover y 0 to 101. Rows 0 and 17 give alpha 256 and 0, so the colour
		// goes from toColor at the top to fromColor at y 51 and back.
		for(int row = 0; row < 34; row++)
		{
			int d;
			if(row < 17)
				d = 17 - row;
			else
				d = row - 17;
			int blend = blendColor(toColor, fromColor, (d << 8) / 17);
			graphics.setColor(blend);
			graphics.fillRect(0, row * 3, 130, 3);

		}
		graphics.setColor(toColor);
		graphics.fillRect(0, 102, 130, 28);
	}
	private static void drawSideSprites()
	{
		bgLayer.paintFrame(graphics, 2, 0, 58, 0, 0, 0);
		bgLayer.paintFrame(graphics, 1, 129, 58, 0, 0, 0);
	}
	private static void drawBlinkingText(int msgIdx, int posX, int posY, int align)
	{
		frameTime++;
		// Text shows on 6 of every 12 calls and is hidden on the first 6.
		if(frameTime % 12L < 6L)
			return;
		String msg = GLoftMMN.getString(msgIdx);
		if(align != 129)
			if("EN".compareTo("DE") == 0 || "EN".compareTo("SP") == 0)
				msg = FrameSet.wrapText(msg, 85);
			else
			if("EN".compareTo("FR") == 0)
				msg = FrameSet.wrapText(msg, 80);
			else
				msg = FrameSet.wrapText(msg, 76);
		textRenderer.measure(msg);
		int w = Layer.textWidth + 10;
		int h = Layer.textHeight + 10;
		// These bits match the Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM.
		if((align & 1) != 0)
			posX -= w >> 1;
		else
		if((align & 8) != 0)
			posX -= w;
		if((align & 2) != 0)
			posY -= h >> 1;
		else
		if((align & 0x20) != 0)
			posY -= h;
		graphics.setColor(16711680);
		graphics.fillRect(posX, posY, w, h);
		textRenderer.drawString(graphics, msg, posX + w / 2, posY + 5, 17, 0);
	}
	private static void drawImageScreen(int imgIdx, boolean backPressed)
	{
		Graphics g = graphics;
		// Helpers draw through the static graphics, so it points at the offscreen buffer until it
		// is put back at the end.
		graphics = Camera.offscreen;
		drawGradient(0, 136);
		graphics.drawImage(icons[imgIdx], 65, 0, 17);
		String msg = GLoftMMN.getString(17 + imgIdx);
		msg = FrameSet.wrapText(msg, 97);
		textRenderer.drawString(graphics, msg, 65, 130, 33, 0);
		drawFooter(backPressed);
		graphics = g;
	}
	private static void drawHelpScreen(boolean backPressed)
	{
		Graphics g = graphics;
		graphics = Camera.offscreen;
		drawGradient(0, 0xfe8a11);
		graphics.drawImage(icons[3], 65, 0, 17);
		int textY = 54;
		String helpText = GLoftMMN.getString(25);
		textRenderer.drawString(graphics, helpText, 65, textY, 17, 0);
		textY += 10;
		helpText = GLoftMMN.getString(20);
		if("EN".compareTo("SP") == 0)
			helpText = FrameSet.wrapText(helpText, 78);
		else
			helpText = FrameSet.wrapText(helpText, 104);
		textRenderer.drawString(graphics, helpText, 65, textY, 17, 0);
		textY += 10;
		// A wrapped line pushes the lines below down by one extra row.
		if(helpText.indexOf('\n') != -1)
		{
			textY += 10;
			if("EN".compareTo("SP") == 0)
				textY += 10;
		}
		helpText = GLoftMMN.getString(21);
		textRenderer.drawString(graphics, helpText, 65, textY, 17, 0);
		textY += 10;
		helpText = GLoftMMN.getString(22);
		textRenderer.drawString(graphics, helpText, 65, textY, 17, 0);
		textY += 10;
		helpText = GLoftMMN.getString(24);
		textRenderer.drawString(graphics, helpText, 65, textY, 17, 0);
		drawFooter(backPressed);
		graphics = g;
	}
	private static void drawAboutScreen(boolean backPressed)
	{
		Graphics g = graphics;
		graphics = Camera.offscreen;
		drawGradient(0, 136);
		graphics.drawImage(icons[4], 65, 0, 17);
		String msg = GLoftMMN.getString(47);
		textRenderer.drawString(graphics, msg, 65, 0 + icons[4].getHeight() + 10, 17, 0);
		msg = GLoftMMN.getString(25);
		textRenderer.drawString(graphics, msg, 65, 54, 17, 0);
		msg = GLoftMMN.getString(26);
		textRenderer.drawString(graphics, msg, 65, 64, 17, 0);
		msg = FrameSet.wrapText(GLoftMMN.getString(27), 78);
		textRenderer.drawString(graphics, msg, 65, 74, 17, 0);
		drawFooter(backPressed);
		graphics = g;
	}
	private static void quitApp(String reason)
	{
		try
		{			
			// The flags are set before destroyApp, so they hold even if that call throws.
			exitRequested = true;
			exitMessage = reason;
			GLoftMMN.instance.destroyApp(true);
			GLoftMMN.instance = null;
		}
		catch(Exception _ex) { }
	}
}
