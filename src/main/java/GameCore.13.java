/*
 * Runs a timed composition round in which the player picks one frame per component and is scored
 * against stored sample layouts, plus an animated panel that slides in, counts values toward their
 * targets and slides out. readData fills per-kind tables from a stream. configure then picks an
 * unplayed game and starts the clock, drawMenu2 renders the round, and computeResult scores it.
 * initPhase sets up the value panel, advancePhase steps it by elapsed time, and drawStats2 draws
 * it at the current offset. The remaining helpers queue unique records, restore a saved layout and
 * draw detail and list screens.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCore extends GameScreen {

	private int colorIndex = 0;

	private Actor hero;

	private boolean mode6ItemD = false;

	/**
	 * Selects which of the two data sets (0 or 1) readData filled; every cutscene array is indexed
	 * by it first, so it must be 0 or 1 before configure, computeResult or drawMenu2 run, since
	 * the initial -1 would throw.
	 */
	private byte mode = -1;

	private int itemsC;

	/**
	 * Pending {itemsB, cursorCategory} pairs, unique by the second value; flushRecords moves them
	 * into candidatesTable.
	 */
	private static Vector globalQueue;

	private static int[][] candidatesTable;

	private int itemsB;

	private int cursorCategory;

	private Vector currentLines = new Vector();

	/**
	 * Per kind and component, slot 0 holds the chosen frame index (-1 means empty) and slots 1 to
	 * 4 hold the values read by readData.
	 */
	private short[][][] currentIndex = null;

	private short lastDir = 0;

	private short cutsceneIndex = 0;

	/**
	 * 0 while the player is composing, 1 once computeResult has produced the summary; drawMenu2
	 * picks its bottom panel from it.
	 */
	private byte mode4 = 0;

	private int remainingTicks = 0;

	private Vector descriptionLines = null;

	/**
	 * One played flag per game; configure sets them to avoid repeats and clears them when a
	 * category is used up.
	 */
	private boolean[] isMode6;

	private int category;

	private int currentScore = 0;

	private int currentTab = 0;

	/**
	 * Grade 0, 1 or 2 from the final score, used to pick strings 76 to 78 and the stat bonus.
	 */
	private int mode6Moved = 0;

	private int mode6ImageID = 0;

	/**
	 * Indexed [kind][component][frame], each entry holding {sprite id, score}.
	 */
	private short[][][][] cutsceneFrames = null;

	private String[][] cutsceneText = null;

	private int[][] cutsceneIds = null;

	private byte[][] cutsceneData = null;

	private String cutsceneTitle = null;

	/**
	 * Indexed [kind][game][sample][component], each entry holding {sprite id, weight}.
	 */
	private short[][][][][] cutsceneAnim = null;

	/**
	 * Number of finished rounds; the first 10 and the next 10 get larger score multipliers.
	 */
	private int playCount;

	private int mode6ItemD0;

	private int mode6MenuSlot;

	private int mode6ImageBw;

	private int mode6ImageB;

	private int endingMax;

	private Vector mode6File;

	private String[] mode6Category0;

	private int[] endingA;

	private int[] endingC;

	private int[] mode6ImageH;

	private Object commandPayload;

	private static int[] endingIds;

	private int[] cityGrid = null;

	private static int[] endingSet;

	private Actor endingActor;

	private Vector endingLog;

	/**
	 * Fills a box and draws each line of currentLines one font height below the previous, starting
	 * at y 144.
	 */
	private void drawLabels(final GameGraphics g) {
		g.color = 0x8b5ea9;
		g.fillRect(2, 140, 172, 36);
		for ( int i = 0; i < currentLines.size(); ++i ) {
			GameScreen.drawText(g, (String)currentLines.elementAt(i), 3,
					6, 144+i*GameScreen.getFontHeight(3), 20, 0xffffff);
		}
	}

	/**
	 * Appends {itemsB, cursorCategory} unless a queued pair already carries the same
	 * cursorCategory, so each category is queued once; requires globalQueue to exist.
	 */
	private void addRecord2() {
		for ( int i = 0; i < globalQueue.size(); ++i ) {
			if ( cursorCategory == ((int[])globalQueue.elementAt(i))[1] ) {
				return;
			}
		}
		globalQueue.addElement(new int[] {itemsB, cursorCategory});
	}

	private static void flushRecords() {
		// Copies each queued pair into a fresh table, then starts an empty queue so later records
		// do not mix into this snapshot.
		candidatesTable = new int[globalQueue.size()][2];
		for ( int i = 0; i < globalQueue.size(); ++i ) {
			final int[] row = (int[])globalQueue.elementAt(i);
			for ( int j = 0; j < 2; ++j) {
				candidatesTable[i][j] = row[j];
			}
		}
		globalQueue = new Vector();
	}

	/**
	 * Starts a round: reads category and image id from data, clears score and phase, empties the
	 * first five component choices, picks a game, wraps its text and loads its time limit before
	 * pushing state 14.
	 */
	private void configure(final Object[] data) {
		// data: (category, mode6ImageID)
		GameScreen.retainSprite(20);
		GameScreen.preloadSprites(false, 50, 400);

		category = (Integer)data[0];
		currentScore = 0;
		mode4 = 0;
		mode6ImageID = (Integer)data[1];
		for ( int i = 0; i < 5; ++i ) {
			currentIndex[mode][i][0] = (short)0;
		}

		// Counts games of this category not yet played, then walks to the index-th of them.
		// Example: category games at 2, 5 and 7 with 5 played give cnt 2; index 1 stops the walk
		// at 7.
		int cnt = 0;
		for ( int i = 0; i < isMode6.length; ++i ) {
			if ( !isMode6[i] && category == cutsceneData[mode][i] ) {
				++cnt;
			}
		}
		if ( cnt != 0 ) {
			int index = GameScreen.randomInt(cnt);
			int si = 0;
			//选中指定category的其中第index个未遍历过的游戏
			int iv;
			for ( iv = 0; iv < isMode6.length; ++iv ) {
				if ( !isMode6[iv] && category == cutsceneData[mode][iv] ) {
					if ( si++ == index ) {
						break;
					}
				}
			}
			isMode6[iv] = true;
			cutsceneIndex = (short)iv;
		} else {
			// Every game of the category has been played: clear their flags and replay the last
			// one found. If the category has no games at all, dft stays 0 and game 0 is used.
			int dft = 0;
			for ( int i = 0; i < isMode6.length; ++i ) {
				if ( category == cutsceneData[mode][i] ) {
					isMode6[i] = false;
					dft = i;
				}
			}
			cutsceneIndex = (short)dft;
			isMode6[dft] = true;
		}

		descriptionLines = GameScreen.wrapText(cutsceneText[mode][cutsceneIndex],
				3, 99);
		// Stored in thousandths; drawMenu2 divides by 1000 and shows minutes and seconds, so a
		// stored 90 displays as "1:30".
		remainingTicks = cutsceneIds[mode][cutsceneIndex] * 1000;

		this.pushState(-1, 14);
		mode6ItemD = true;
	}

	/**
	 * Scores the player's choices against every stored sample of the current game, keeps the best,
	 * scales and caps it, then grades it and may grant a stat bonus through actor 51.
	 */
	private void computeResult() {
		int bestIdx = 0;
		int bestSc = 0;
		final short[][][] samples = cutsceneAnim[mode][cutsceneIndex];
		for ( int i = 0; i < samples.length; ++i ) {
			currentScore = 0;
			for ( int j = 0; j < 5; ++j ) {
				if ( currentIndex[mode][j][0] == -1 ) {
					//空项目
					continue;
				}
				// Each filled component earns (100 - |sample frame score - chosen frame score|) *
				// weight / 100; chosen score 40, sample score 30 and weight 20 give 90*20/100 =
				// 18. If the sample's sprite matches no frame, curItemScore stays -1.
				final short cutsceneItemScore =
					cutsceneFrames[mode][j][currentIndex[mode][j][0]][1];
				short curItemScore = -1;
				//寻找与样例设置一样的项，以及此项的分数
				for ( int k = 0; k < cutsceneFrames[mode][j].length; ++k ) {
					if ( cutsceneFrames[mode][j][k][0] == samples[i][j][0] ) {
						curItemScore = cutsceneFrames[mode][j][k][1];
						break;
					}
				}
				//将此项分数加到当前游戏得分中
				currentScore += (100-Math.abs(curItemScore-cutsceneItemScore))
						*samples[i][j][1]/100;
			}
			// The strict comparison keeps the earliest sample on ties, and bestIdx stays 0 when no
			// sample scores above zero.
			if ( currentScore > bestSc ) {
				bestSc = currentScore;
				bestIdx = i;
			}
		}

		// 16.16定点倍率：前10次1.2倍，前20次1.1倍
		int rate;
		if ( playCount < 10 ) {
			rate = 78643;
		} else if ( playCount < 20 ) {
			rate = 72089;
		} else {
			rate = GameScreen.toFixed(1);
		}
		int ms = GameScreen.fixedToInt(GameScreen.fixedMul(GameScreen.toFixed(bestSc), rate));

		// Any scaled result above 100 is clamped, so the displayed score and the grade thresholds
		// stay within 0 to 100.
		if ( ms > 100 ) {
			ms = 100;
		}
		++playCount;
		mode4 = 1;//总结
		currentScore = ms;
		currentTab = bestIdx;
		// 90 or more grades 2, 70 to 89 grades 1, and below 70 grades 0.
		mode6Moved = currentScore >= 90 ? 2 : currentScore >= 70 ? 1 : 0;

		mode6ItemD = true;
		this.setSoftKeyById(1, 0);
		this.setSoftKeyById(0, 15);

		if ( !isScoreHandled(currentScore) ) {
			//加上数值
			int n = 0;
			if ( 1 == mode6Moved ) {
				n = 2;
			} else if ( mode6Moved >= 2 ) {
				n = 5;
			}
			final Actor npc = findActor(51);
			if ( null != npc ) {
				tryUse(npc.type.pairTable[mode6ImageID-1][0],
						mode6ImageID, n, npc.type.stats[3],
						getEventId(10+mode6ImageID-1),
						0L, 0);
			}
		}

		// Score text for the result panel: the number followed by string 75.
		cutsceneTitle = new StringBuffer().append(Integer.toString(currentScore))
				.append(getString(75)).toString();
	}

	/**
	 * Draws the composition screen: header, description with time left, the character sprite with
	 * each chosen component sprite layered at the same point, then either the six option buttons
	 * or the result panel.
	 */
	private void drawMenu2(final GameGraphics g) {
		// 背景
		g.color = 0x74a2c6;
		g.fillRect(0, 0, 176, 27);
		g.color = 0x686bb0;
		g.fillRect(0, 1, 176, 18);
		g.color = 0xbfe4fb;
		g.fillRect(0, 0, 176, 1);
		GameScreen.drawText(g, getString(65), 1, 88, 10, 3, 0xffe56a);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// 底部信息
		final int y = 130;
		final int w = 176;
		final int h = 78;
		g.color = 0x74a2c6;
		g.fillRect(0, y, w, h);
		final int fontH = GameScreen.getFontHeight(3);
		g.color = 0x686bb0;
		g.fillRect(0, 136, 176, fontH);
		g.color = 0x686bb0;
		g.fillRect(0, 194, 176, 12);
		// 分割线
		g.color = 0xbfe4fb;
		g.fillRect(0, 130, 176, 1);
		g.fillRect(0, 207, 176, 1);
		// 绘制信息
		GameScreen.drawText(g, getString(66), 3, 10, 136, 20, 0xffffff);
		GameScreen.drawText(g, getString(68), 3, 170, 136, 24, 0xffffff);
		for ( int i = 0; i < descriptionLines.size(); ++i ) {
			GameScreen.drawText(g, (String)descriptionLines.elementAt(i),
					3, 10, 137+(fontH-2)*(i+1), 20,
					0x000000);
		}
		// 65 seconds formats as "1:05"; seconds below 10 get a leading zero.
		final int time = remainingTicks/1000;
		final String shh = Integer.toString(time/60);
		int ss = time%60;
		final String ssh = ss < 10 ? "0"+ss : Integer.toString(ss);
		GameScreen.drawText(g, shh+":"+ssh, 3, 170, fontH+136,
				24, 0x207e06);

		//绘制图标
		GameScreen.drawRegion(g, 0xffffff, 0xdce4e7, 52, 31, 71, 92);
		// The upper 16 bits of the hero's first data value select palette 43 for 0 or 2 and 44 for
		// 1 or 3; other values keep the current palette, which is reset to -1 after the components
		// are drawn.
		switch ( hero.dataValues[0] >> 16 ) {
			case 0:
			case 2: {
				GameScreen.setPaletteIndex(43);
				break;
			}
			case 1:
			case 3: {
				GameScreen.setPaletteIndex(44);
				break;
			}
			default:
				break;
		}
		//绘制人物
		GameScreen.drawSprite(g, 0 == mode ? 5150 : 5201,
				87, 76);

		for ( int i = 0; i < currentIndex[mode].length; ++i ) {
			//绘制游戏组件
			short imgID;
			// On the result screen, holding key -6 shows the best-matching sample's sprites
			// instead of the player's choices.
			if ( mode4 != 0 && isKeyHeld(-6) ) {
				imgID = cutsceneAnim[mode][cutsceneIndex][currentTab][i][0];
			} else {
				if ( (imgID = currentIndex[mode][i][0]) >= 0 ) {
					imgID = cutsceneFrames[mode][i][imgID][0];
				}
			}

			if ( -1 != imgID ) {
				GameScreen.drawSprite(g, imgID, 87, 76);
			}
		}
		GameScreen.setPaletteIndex(-1);

		switch ( mode4 ) {
			case 0: {
				// Each button is highlighted when lastDir equals its value: -1, 3, 4, 1, 2 and 0
				// in drawing order.
				int t1 = lastDir == -1 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(111, 99, 50, 19);
				final int c = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = c;
				g.drawRect(111, 99, 50, 19);
				GameScreen.drawText(g, getString(69), 3, 136, 108,
						3, c);

				t1 = lastDir == 3 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(2, 41, 61, 19);
				final int col = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col;
				g.drawRect(2, 41, 61, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(70), 3, 59),
						3, 32, 50, 3, col);

				t1 = lastDir == 4 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(112, 41, 61, 19);
				final int col1 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col1;
				g.drawRect(112, 41, 61, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(71), 3, 59),
						3, 142, 50, 3, col1);

				t1 = lastDir == 1 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(5, 64, 54, 19);
				final int n13 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = n13;
				g.drawRect(5, 64, 54, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(72), 3, 52),
						3, 32, 73, 3, n13);

				t1 = lastDir == 2 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(116, 64, 51, 19);
				final int col2 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col2;
				g.drawRect(116, 64, 51, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(73), 3, 49),
						3, 141, 73, 3, col2);

				t1 = lastDir == 0 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(15, 87, 49, 19);
				final int col3 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col3;
				g.drawRect(15, 87, 49, 19);
				GameScreen.drawText(g, getString(74), 3, 39, 96, 3, col3);
				break;
			}
			case 1: {

				//结果面板
				g.color = 0x686bb0;
				g.fillRect(0, 163, 176, fontH);

				GameScreen.drawText(g, getString(67), 3, 10, 163,
						20, 0xffffff);
				GameScreen.drawText(g, cutsceneTitle, 3, 10, fontH+163,
						20, 0x000000);

				GameScreen.drawText(g, getString(76+mode6Moved),
						3, 170, fontH+163, 24, 0x207e06);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Loads both kinds in sequence from one stream; the field order read here must match the data
	 * exactly or every later value shifts.
	 */
	private void readData(final DataInputStream in) throws IOException {
		currentIndex = new short[2][][];
		cutsceneFrames = new short[2][][][];
		cutsceneText = new String[2][];
		cutsceneIds = new int[2][];
		cutsceneData = new byte[2][];
		cutsceneAnim = new short[2][][][][];
		
		for ( int kind = 0; kind < 2; ++kind ) {
			//component nums
			final short compCnt = in.readShort();
			int j;

			currentIndex[kind] = new short[compCnt][5];
			cutsceneFrames[kind] = new short[compCnt][][];

			//每一个组件
			for ( j = 0; j < currentIndex[kind].length; ++j ) {
				// ci addresses the row in currentIndex, while frames go to row j in file order;
				// slot 0 is left free for the current choice, and offsets 87 and 77 are added to
				// the first two values.
				final int ci = in.readInt();
				for ( int k = 1; k < 5; ++k ) {
					currentIndex[kind][ci][k] = in.readShort();
					if ( 1 == k ) {
						currentIndex[kind][ci][k] += 87;
					}
					if ( 2 == k ) {
						currentIndex[kind][ci][k] += 77;
					}
				}

				final short cn = in.readShort();
				cutsceneFrames[kind][j] = new short[cn][2];
				for ( int k = 0; k < cn; ++k ) {
					cutsceneFrames[kind][j][k][0] = in.readShort();
					cutsceneFrames[kind][j][k][1] = in.readShort();
				}
			}

			//游戏例数
			final short cutCnt = in.readShort();
			cutsceneText[kind] = new String[cutCnt];
			cutsceneIds[kind] = new int[cutCnt];
			cutsceneData[kind] = new byte[cutCnt];
			cutsceneAnim[kind] = new short[cutCnt][][][];

			// Reallocated for each kind, so after loading it has the length of the second kind's
			// game list.
			isMode6 = new boolean[cutCnt];
			//每个游戏
			for ( j = 0; j < cutCnt; ++j ) {
				cutsceneText[kind][j] = getString(in.readInt());
				cutsceneIds[kind][j] = in.readInt();
				cutsceneData[kind][j] = in.readByte();
				cutsceneAnim[kind][j] = new short[in.readShort()][5][];
				for ( int k = 0; k < cutsceneAnim[kind][j].length; ++k ) {
					//每个组件
					final short[][] row = cutsceneAnim[kind][j][k];
					for ( int m = 0; m < 5; ++m ) {
						row[m] = new short[2];
						row[m][0] = in.readShort();
						row[m][1] = in.readShort();
					}
				}
			}
		}
	}

	/**
	 * param holds {kind, text, names, start values, deltas, payload}; each row's target is start
	 * plus delta. Kind 0 starts the slide offset at 42 with no text, kind 1 at 77 with wrapped
	 * text.
	 */
	private void initPhase(final Object[] param) {
		mode6ItemD0 = 0;
		mode6MenuSlot = 0;
		endingMax = (Integer)param[0];
		switch ( endingMax ) {
			case 0: {
				mode6ImageB = 42;
				mode6ImageBw = 42;
				mode6File = new Vector();
				break;
			}
			case 1: {
				mode6ImageB = 77;
				mode6ImageBw = 77;
				mode6File = GameScreen.wrapText((String)param[1], 3, 109);
				break;
			}
			default:
				break;
		}
		mode6Category0 = (String[])param[2];
		// Kept by reference, so advancePhase changes the caller's array in place.
		endingA = (int[])param[3];
		endingC = (int[])param[4];
		commandPayload = param[5];

		mode6ImageH = new int[mode6Category0.length];
		for ( int i = 0; i < mode6ImageH.length; ++i ) {
			mode6ImageH[i] = endingA[i] + endingC[i];
		}
	}

	/**
	 * Advances the panel in three phases by elapsed time t: slide in, count values to their
	 * targets, then slide out and run command 12.
	 */
	private void advancePhase(final int t) {
		mode6ItemD0 += t;

		switch ( mode6MenuSlot ) {
			case 0: {
				// Uses the accumulated time, so the step grows each call. With offset 42 and t 100
				// per call the offset goes 35, then 21, then 0, which moves to phase 1.
				mode6ImageBw = Math.max(0, mode6ImageBw - mode6ImageB*mode6ItemD0/600);
				if ( mode6ImageBw == 0 ) {
					mode6MenuSlot++;
					mode6ItemD0 = 0;
					return;
				}
				break;
			}
			case 1: {
				mode6ItemD0 = Math.min(mode6ItemD0, 1500);
				for ( int i = 0; i < endingA.length; ++i ) {
					// Each row steps by (delta + its sign) * elapsed / 1500; if a step passes the
					// target, the value is set to the target.
					endingA[i] +=
						(endingC[i]+GameScreen.signum(endingC[i]))*mode6ItemD0/1500;
					if ( GameScreen.signum(mode6ImageH[i]-endingA[i])
							!= GameScreen.signum(endingC[i]) ) {
						endingA[i] = mode6ImageH[i];
					}
				}
				//按键强制显示（防死等）
				if ( 1500 != mode6ItemD0
						&& !wasGameActionDown(8) ) {
					break;
				}
				mode6MenuSlot++;
				mode6ItemD0 = 0;
				return;
			}
			case 2: {
				mode6ImageBw = Math.min(
						mode6ImageBw + mode6ImageB*mode6ItemD0/600,
						mode6ImageB);
				if ( mode6ImageBw == mode6ImageB ) {
					runCommand(12);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the panel shifted down by the current slide offset and undoes the shift at the end;
	 * each row shows a name, the current value and the remaining difference.
	 */
	private void drawStats2(final GameGraphics g) {
		g.translate(0, mode6ImageBw);

		int x0 = 0;
		int x1 = 0;
		int x2 = 0;
		int y0 = 0;
		int hlOff = 0;
		int hlColor = 0x000000;

		switch ( endingMax ) {
			case 0: {
				GameScreen.drawRegion(g, 0xffffff, 0x3dae28, 12,
						166, 152, 42);
				drawPanel(g, -1, -1, 0xffffff, 17, 172, 22, 25);

				x0 = 44;
				x1 = 132;
				x2 = 158;
				y0 = 172;
				hlOff = 9;
				hlColor = 0xffffff;
				if ( 1 == mode6MenuSlot ) {
					GameScreen.drawText(g, getString(0), 3, 87, 199, 3, 0xffe87c);
				}
				break;
			}
			case 1: {
				GameScreen.drawRegion(g, 0xffffff, 0x3dae28, 30, 131, 116, 77);
				GameScreen.drawLines(g, mode6File, 3, 87, 147,
						3, 0xffffff);
				x0 = 34;
				x1 = 116;
				x2 = 142;
				y0 = 164;
				hlOff = 9;
				hlColor = 0xffffff;
				if ( 1 == mode6MenuSlot ) {
					GameScreen.drawText(g, getString(0), 3, 87, 199, 3, 0xffe87c);
				}
				break;
			}
			default:
				break;
		}

		for ( int i = 0; i < mode6Category0.length; ++i ) {
			GameScreen.drawText(g, mode6Category0[i], 3,
					x0, y0, 20, hlColor);
			GameScreen.drawText(g, Integer.toString(endingA[i]), 3,
					x1, y0, 24, 0x000000);
			// Positive differences get a "+", so start 10 with delta 5 shows "+5" until the count
			// reaches 15 and then shows "0".
			final int dif = mode6ImageH[i]-endingA[i];
			GameScreen.drawText(g, (dif > 0 ? "+" : "")+Integer.toString(dif), 3,
					x2, y0, 24, 0x000000);
			y0 += hlOff;
		}

		g.translate(0, -mode6ImageBw);
	}

	/**
	 * Rewrites every entry equal to 28 or 29 to 28 when sound is on and 29 when it is off; other
	 * entries are left as they are.
	 */
	private static void randomizeFlags() {
		for ( int i = 0; i < endingIds.length; ++i ) {
			switch ( endingIds[i] ) {
				case 28:
				case 29: {
					endingIds[i] = GameScreen.isSoundEnabled() ? 28 : 29;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Copies the first 18 values of arr, which must hold at least 18, replaces slot 0 with the
	 * length of endingIds, lays out from it and then matches the 28/29 entries to the sound
	 * setting.
	 */
	private void restoreState(final int[] arr) {
		cityGrid = new int[18];
		for ( int i = 0; i < 18; ++i ) {
			cityGrid[i] = arr[i];
		}
		cityGrid[0] = endingIds.length;
		initLayout(cityGrid);
		randomizeFlags();
	}

	/**
	 * True once restoreState has run.
	 */
	private boolean hasSavedState() {
		return null != cityGrid;
	}

	/**
	 * Draws one 23-pixel row per entry of endingSet, highlighting the row at pathTarget[1].
	 */
	private void drawDetail(final GameGraphics g) {
		final int selSlot = endingActor.pathTarget[1];

		//绘制背景
		g.color = 0x6880a4;
		g.fillRect(0, 0, 176, 208);
		g.color = 0x696baf;
		g.fillRect(0, 192, 176, 15);

		//边框
		g.color = 0xffffff;
		g.drawRect(8, 32, 160, 124);

		//标题
		GameScreen.drawText(g, getString(127),
				1, 87, 37, 17, 0xffffff);

		//边框2
		g.color = 0xffffff;
		g.drawRect(11, 54, 154, 100);

		final int[] idx = getSlotNames(endingActor.pathTarget);
		for ( int i = 0; i < endingSet.length; ++i ) {
			//选中项目高亮
			if ( i == selSlot ) {
				g.color = 0x323f84;
				g.fillRect(14, 57+i*23, 149, 23);
			}
			//绘制图标
			GameScreen.drawSprite(g, endingSet[i], 26, 69+i*23);

			//绘制文字&总值
			GameScreen.drawText(g, getString(idx[i]), 3,
					42, 60+i*23, 20,
					i == selSlot ? 0xf4c664 : 0xffffff);
			GameScreen.drawSprite(g, 5406, 129, 62+i*23);
			final int v = endingActor.target.type.stats[4];
			// Prints hundreds, tens and units, so 7 shows as "007" and 1234 as "1234"; every row
			// shows the same stats[4] value.
			GameScreen.drawText(g, ""+(v/100)+(v%100/10)+(v%100%10), 3,
					140, 60+i*23, 20,
					i == selSlot ? 0xf4c664 : 0xffffff);
		}
	}

	/**
	 * Draws a sprite, then the endingLog lines one font height apart from y 59.
	 */
	private void drawList(final GameGraphics g) {
		GameScreen.drawSprite(g, 512, 88, 104);

		for ( int i = 0; i < endingLog.size(); ++i ) {
			GameScreen.drawText(g, (String)endingLog.elementAt(i),
					3, 88, 59+i*GameScreen.getFontHeight(3),
					17, 0xffffff);
		}
	}
}
