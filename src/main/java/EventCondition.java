/**
 * 事件条件,判断事件是否应该被触发
 */
public final class EventCondition 
{
	/* 参数 */
	private short[] params;

	/* 游戏 */
	private Level state;

	/* 行动序列 */
	private ActionSequence target;

	/*
	 * 构造函数
	 */
	public EventCondition(short[] params, ActionSequence target) 
	{
		this.params = params;
		this.state = GameCanvasBase.getInstance();
		this.target = target;
	}

	/*
	 * 检查事件条件是否满足,满足的话事件就可以被触发
	 */
	public final boolean check() 
	{
		boolean r = false;
		// params[0] selects the test and the later slots are its arguments; an unknown type leaves
		// the result false.
		switch (params[0]) 
		{
			/* 画布状态为0 */
			case 0:
				if (state.board.redrawRequested==0) 
				{
					r = true;
				}
				break;

			/* 光标位于区域内 */
			case 1:
				// Positions are in pixels on 16-pixel tiles and the player box spans 9 pixels, so
				// the whole box must lie in the inclusive tile rectangle params[1..4]; at (30, 40)
				// the box covers tile columns 1..2 and rows 2..3.
				int x = state.player.position[0]/16;
				int y = state.player.position[1]/16;
				int x2 = (state.player.position[0] + 9 - 1)/16;
				int y2 = (state.player.position[1] + 9 - 1)/16;
				if (x>=params[1] && y>=params[2] && x2<=params[3] && y2<=params[4]) 
				{
					r = true;
				}
				break;

			/* 触发开关 */
			case 2:
				// The player's centre is position+4; the 3x3 tiles around it are scanned on layer
				// 1, and the bounds test inside the row loop's condition ends a column as soon as
				// it leaves the map.
				x = (state.player.position[0]+4)/16;
				y = (state.player.position[1]+4)/16;

				/* 检查周围3x3区块中是否有匹配的开关 */
				for (int i=x-1; i<x+2; i++) 
				{
					/* 超出边界时结束本列的检查 */
					for (int j=y-1; j<y+2 && i>=0 && i<=state.board.mapSize[0]-1 && j>=0 && j<=state.board.mapSize[1]-1; j++) 
					{
						/* 如果状态区块不是空的 */
						if (state.board.map.cells[1][i][j] != null) 
						{
							/* 如果状态区块的状态与事件相匹配 */
							if (((StateBlock)state.board.map.cells[1][i][j]).stateB == params[1] && ((StateBlock)state.board.map.cells[1][i][j]).stateC == 0) 
							{
								/* 设置行动序列 */
								r = true;
								// On a match the sequence gets the player centre and the pixel
								// centre of the matched tile, e.g. tile column 3 gives (3<<4)+8 =
								// 56.
								target.finished = true;
								target.active = true;
								target.stepCount = state.player.position[0]+4;
								target.elapsedTicks = state.player.position[1]+4;
								target.repeatCount = (i<<4) + 8;
								target.lastValue = (j<<4) + 8;
								// This break leaves only the row loop; the check on r below then
								// leaves the column loop.
								break;
							}
						}
					}

					/* 如果条件已经满足,不用继续循环 */
					if (r) 
					{
						break;
					}
				}
				break;

			/* 比较光标值 */
			case 3:
				int left = state.player.auxBytes[params[1]];
				int right = (int)params[3];
				r = compare(left, (int)params[2], right);
				break;

			/* 比较事件状态 */
			case 4:
				r = compare((int)state.visitFlags[params[1]], (int)params[2], (int)params[3]);
				break;

			/* 检测附近对象类型 */
			case 5:
				x = (state.player.position[0]+4)/16;
				y = (state.player.position[1]+4)/16;

				OUTER: for (int i=x-1; i<x+2; i++) 
				{
					for (int j=y-1; j<y+2 && i>=0 && i<=state.board.mapSize[0]-1 && j>=0 && j<=state.board.mapSize[1]-1; j++) 
					{
						if (state.board.map.cells[1][i][j] != null) 
						{
							// Only cells whose getCount() is 2 are cast and tested; the labelled
							// break leaves both loops at once.
							switch (state.board.map.cells[1][i][j].getCount()) 
							{
								case 2:
									if (((FrameData)state.board.map.cells[1][i][j]).stateA == params[1]) 
									{
										r = true;
										target.finished = true;
										target.active = true;
										target.stepCount = state.player.position[0]+4;
										target.elapsedTicks = state.player.position[1]+4;
										target.repeatCount = (i<<4) + 8;
										target.lastValue = (j<<4) + 8;
										break OUTER;
									}
								default:
									break;
							}
						}
					}

					if (r) 
					{
						break;
					}
				}
				break;

			/* 比较光标等级值 */
			case 6:
				r = compare(state.player.levels[params[1]], (int)params[2], (int)params[3]);
				break;

			/* 检测其他值 */
			case 7:
				r = compare(state.player.counters[params[1]], (int)params[2], (int)params[3]);

				break;

			/* 无条件满足 */
			case 8:
				// Always passes and marks the sequence finished without setting its positions.
				target.finished = true;
				r = true;
				break;

			/* 检测主角索引 */
			case 9:
				if (params[1] == state.selectedLevel) 
				{
					r = true;
				}
				break;

			case 10:
				r = compare(state.player.getAverageStat(params[1]), (int)params[2], (int)params[3]);
				break;

			/* 检测场景 */
			case 11:
				/* 总是行 */
				if (params[1] == 0) 
				{
					r = true;
					break;
				}

				/* 匹配场景 */
				r = compare(state.frameCounter, (int)params[2], (int)params[3]<<2);
				break;
		}
		return r;
	}

	/*
	 * 操作数比较
	 */
	private static boolean compare(int left, int op, int right) 
	{
		boolean r = false;
		// Op 0 tests equality, 1 greater-than, 2 less-than; any other op yields false.
		switch (op) 
		{
			case 0:
				if (left == right) 
				{
					r = true;
				}

				break;
			case 1:
				if (left > right) 
				{
					r = true;
				}

				break;
			case 2:
				if (left < right) 
				{
					r = true;
				}

				break;
		}
		return r;
	}
}
