/**
 * 存档状态:整个关卡的游戏状态
 */
public final class SaveState 
{
	/* 游戏 */
	private Level game;

	/* 解析的数据块 */
	private byte[][] buffers;

	/* 读写偏移量 */
	public int offset;

	/** 构造函数, 创建缓冲区并从存档读取数据 */
	public SaveState() 
	{
		/* 获取游戏 */
		game = GameCanvasBase.getInstance();
		
		/* 创建缓冲区 */
		buffers = new byte[4][];
		// Buffer 0 holds the level snapshot, buffer 1 the flags [saved, level number, free-jump],
		// buffer 2 two shorts, buffer 3 [done flag, two-byte seconds]; each setter passes the
		// buffer's array index as its record index.
		buffers[0] = Level.newByteArray(5000);
		buffers[1] = Level.newByteArray(3);
		buffers[2] = Level.newByteArray(4);
		buffers[3] = Level.newByteArray(3);
		
		/* 记录缓冲区 */
		game.setRecords(buffers);

		/* 读取存档 */
		game.loadRecords(buffers, 0);

		/* 置偏移量为0 */
		offset = 0;
	}

	/*
	 * 设置完成该关卡
	 */
	public final void setDone()
	{
		/* 完成标志 */
		buffers[3][0] = (byte)1;
		
		/* 写入缓冲区 */
		byte[][] subvalue = new byte[1][];
		// A one-element array carries only buffer 3, passed with record index 3.
		subvalue[0] = buffers[3];
		game.saveRecords(subvalue ,3);
	}
	/*
	 * 检测是否完成
	 */
	public final byte getDone()
	{
		// Returns the raw flag byte: 1 after setDone, otherwise whatever the loaded record held.
		return buffers[3][0];
	}
	/*
	 * 保存用时(毫秒换算成秒后保存)
	 */
	public final void setSeconds(long seconds)
	{
		/* 秒数(short)转成字节数组，写入指定的字节数组 */
		DataUtils.writeShort((short)(seconds/1000), buffers[3],1);
		
		/* 写入缓冲区 */
		byte[][] subvalue = new byte[1][];
		// Milliseconds are truncated to whole seconds and cast to short, e.g. 125400 ms is stored
		// as 125 in bytes 1-2; the stored range reaches 32767 seconds.
		subvalue[0] = buffers[3];
		game.saveRecords(subvalue ,3);	
	}
	/*
	 * 读取保存的用时(毫秒)
	 */
	public final long getSeconds()
	{
		short seconds;
		seconds = DataUtils.readShortAt(buffers[3],1);
		// The short is widened to int before multiplying, so the largest stored value 32767 gives
		// 32767000 ms without overflow.
		return seconds*1000;
	}
	/*
	 * 获取存档中记录游戏是否在进行的布尔值.
	 */
	public final byte getEnabled() 
	{
		// When verifyKey1 holds, the stored flag is ignored and 0 is reported.
		if (GameCanvas.verifyKey1()) 
		{
			return 0;
		}

		/* 返回值 */
		return (buffers[1][0]);
	}

	/*
	 * 清除记录游戏进行状态的布尔值.
	 */
	public final void clearEnabled() 
	{
		/* 设置为0 */
		buffers[1][0] = 0;

		/* 写入缓冲区 */
		byte[][] subvalue = new byte[1][];
		subvalue[0] = buffers[1];
		game.saveRecords(subvalue ,1);
	}

	/*
	 * 设置关卡编号
	 */
	public final void setCount(int count) 
	{
		/* 关卡编号 */
		buffers[1][1] = (byte)count;
	}

	/*
	 * 获取关卡编号
	 */
	public final byte getCount() 
	{
		/* 关卡编号 */
		return (buffers[1][1]);
	}

	/*
	 * 设置自由跳转标志
	 */
	public final void setSpecial() 
	{
		// setCount only changes memory; the level number reaches storage when buffer 1 is next
		// saved, as here.
		buffers[1][2] = (byte)1;

		/* 写入缓冲区 */
		byte[][] subvalue = new byte[1][];
		subvalue[0] = buffers[1];
		game.saveRecords(subvalue ,1);
	}

	/*
	 * 获取自由跳转标志
	 */
	public final byte getSpecial() 
	{
		return (buffers[1][2]);
	}

	/*
	 * 按索引写入短整数值并保存
	 */
	public final void setShortAt(int index, short timers) 
	{
		/* 将短整数值写入字节数组的指定索引处 */
		DataUtils.writeShort(timers, buffers[2], index<<1);

		/* 写入缓冲区 */
		byte[][] subvalue = new byte[1][];
		subvalue[0] = buffers[2];
		game.saveRecords(subvalue ,2);
	}

	/*
	 * 按索引读取短整数值
	 */
	public final short getShortAt(int index) 
	{
		// Index i maps to bytes 2i and 2i+1, so buffer 2's four bytes hold indices 0 and 1.
		return (DataUtils.readShortAt(buffers[2], index<<1));
	}

	/*
	 * 数据序列化 : 将游戏的数据写入字节数组
	 */
	public final void serialize() 
	{
		/* 标记存档有效 */
		buffers[1][0] = (byte)1;

		/* 关卡用时 */
		setSeconds(game.demoTimeMillis);

		/* 索引置零 */
		offset = 0;

		/* 写入关卡编号 */
		writeByte((byte)game.currentStage);

		/* 写入主角索引 */
		writeByte((byte)game.selectedLevel);

		/* 写入时间数组 */
		writeBytes(game.turnOrder);

		/* 写入瓷砖数组 */
		for (int j=0; j<game.levelData.length; j++) 
		{
			// Fields are written in a fixed order and size (single bytes, 2-byte shorts, 4-byte
			// ints) that deserialize reads back in the same order; adding, removing or resizing a
			// field here needs the matching change there, and the total must fit the 5000-byte
			// buffer.
			for (int k=0; k<game.levelData[j].length; k++) 
			{
				writeShorts(game.levelData[j][k]);
			}
		}

		/* 写入对象列表和行动序列 */
		for (int j=0; j<game.units.length; j++) 
		{
			// Each unit keeps three single bytes, so only values in -128..127 round-trip.
			writeByte((byte)game.units[j].stateA);
			writeByte((byte)game.units[j].stateD);
			writeByte((byte)game.units[j].frameIndex);
		}

		/* 写入光标属性 */
		Cursor cursor = game.player;
		writeByte((byte)cursor.poseIndex);
		writeByte((byte)cursor.faceIndex);
		writeByte((byte)cursor.bodyIndex);
		writeByte((byte)cursor.dirX);
		writeByte((byte)cursor.dirY);

		/* 写入光标参数 */
		for (int j=0; j<cursor.position.length; j++) 
		{
			/* 参数值转成字节，写入指定字节数组 */
			DataUtils.writeInt(cursor.position[j], buffers[0], offset);
			// Positions are full ints taking four bytes each, unlike the one-byte fields around
			// them.
			offset += 4;
		}

		/* 写入光标值数组 */
		writeBytes(cursor.auxBytes);
		writeBytes(cursor.counters);
		writeShorts(cursor.levels);
		writeShorts(cursor.scores);

		/* 写入状态数组 */
		writeBytes(game.visitFlags);

		/* 标记动作序列数组长度 */
		SectionLoader secloader = game.actorTable;
		for (int j=0; j<secloader.visited.length; j++) 
		{
			// Each slot is a length byte followed by its bytes; null and empty both write 0 and
			// come back as null.
			if (secloader.visited[j]==null) 
			{
				writeByte((byte)0);
			}
			else 
			{
				writeByte((byte)secloader.visited[j].length);
				writeBytes(secloader.visited[j]);
			}
		}

		/* 写入额外参数 */
		writeBytes(game.flagsTable[0]);
		writeBytes(game.flagsTable[1]);
		writeBytes(game.flagsTable[2]);
		writeByteRows(game.visitGrid);

		/* 写入八位数组参数 */
		writeByte((byte)game.eventQueue.size());
		// deserialize reads every queue entry as 4 bytes and every pendingEffects entry as 2
		// shorts, so entries must keep those sizes.
		for (int j=0; j<game.eventQueue.size(); j++) 
		{
			writeBytes((byte[])game.eventQueue.elementAt(j));
		}

		/* 写入短整数数组参数 */
		writeByte((byte)game.pendingEffects.size());
		for (int j=0; j<game.pendingEffects.size(); j++) 
		{
			writeShorts((short[])game.pendingEffects.elementAt(j));
		}

		/* 写入场景 */
		writeByte((byte)game.frameCounter);

		/* 写入宏观坐标偏移 */
		if (game.scrollX==0) 
		{
			// Only whether scrollX is zero is kept; a nonzero value is restored as screenWidth/2 +
			// 1.
			writeByte((byte)0);	
		}
		else 
		{
			writeByte((byte)1);
		}

		/* 写入额外分块 */
		writeBytes(game.tileState);

		new StringBuffer().append("saveIndex=").append(offset).toString();

		/* 序列化读入的瓷砖映射数据 */
		writeByteRows(game.tileVisited);

		// deserialize reads the tile rows too; the event group after this point is read by
		// readObjectState once deserialize has run, so it must stay last in the record.
		new StringBuffer().append("saveIndex=").append(offset).toString();

		/* 写入事件组状态 */
		writeObjectStates(game.actorSlots);
		// The board cursor group comes after every non-null actor slot, and readObjectState must
		// be called in this same order.
		writeObjectState(game.board.cursor);

		/* 将缓冲区保存到记录存储系统 */
		game.saveRecords(buffers, 0);
	}

	/*
	 * 将单个字节写入字节数组
	 */
	private void writeByte(byte value) 
	{
		// offset is the shared cursor for both reading and writing; each call advances it by one.
		buffers[0][offset] = value;
		offset++;
	}

	/*
	 * 将字节数组(八位数组)写入游戏字节数组
	 */
	private void writeBytes(byte[] values) 
	{
		/* 将字节数组中的整个字节写入字节数组 */
		for (int i=0; i<values.length; i++) 
		{
			writeByte(values[i]);
		}
	}

	/*
	 * 将二位的字节数组(八位数组)写入游戏字节数组
	 */
	private void writeByteRows(byte[][] values) 
	{
		/* 将整个二维八位数组写入字节数组 */
		for (int i=0; i<values.length; i++) 
		{
			writeBytes(values[i]);
		}
	}

	/*
	 * 将短整数数组写入字节数组
	 */
	private void writeShorts(short[] values) 
	{
		/* 将短整数数组写入字节数组 */
		for (int i=0; i<values.length; i++) 
		{
			/* 短整数转成字节数组，写入指定字节数组 */
			DataUtils.writeShort(values[i], buffers[0], offset);
			offset += 2;
		}
	}

	/*
	 * 写入object状态
	 */
	private void writeObjectState(EventGroup object) 
	{
		// Writes the selected index, the group id, then one byte per event's currentIndex, so the
		// group must hold the same number of events when read back.
		writeByte((byte)object.selectedIndex);
		writeByte((byte)object.groupId);
		for (int i=0; i<object.events.size(); i++) 
		{
			ActionSequence state = ((ActionSequence)object.events.elementAt(i));
			writeByte((byte)state.currentIndex);
		}
	}

	/*
	 * 写入object状态数组
	 */
	private void writeObjectStates(EventGroup[] objects) 
	{
		for (int i=0; i<objects.length; i++) 
		{
			if (objects[i]!=null) 
			{
				writeObjectState(objects[i]);
			}
		}
	}

	/*
	 * 数据反序列化 : 将游戏字节数组读入变量
	 */
	public final void deserialize() 
	{
		/* 索引置零 */
		offset = 0;

		/* 获取关卡编号 */
		game.currentStage = readByte();

		/* 获取主角索引 */
		game.selectedLevel = readByte();

		/* 读取时间数组 */
		readBytes(game.turnOrder);

		/* 读取瓷砖数组 */
		for (int j=0; j<game.levelData.length; j++) 
		{
			// Arrays already allocated on the game are filled in place, so their lengths must
			// match those at save time.
			for (int k=0; k<game.levelData[j].length; k++) 
			{
				readShorts(game.levelData[j][k]);
			}
		}

		for (int j=0; j<game.units.length; j++) 
		{
			game.units[j].stateA = readByte();
			game.units[j].stateD = readByte();
			game.units[j].frameIndex= readByte();
		}

		/* 读取光标属性 */
		Cursor cursor = game.player;
		cursor.poseIndex = readByte();
		cursor.faceIndex = readByte();
		cursor.bodyIndex = readByte();
		cursor.dirX = readByte();
		cursor.dirY = readByte();

		/* 读取光标参数 */
		for (int j=0; j<cursor.position.length; j++) 
		{
			/* 从字节数组读取参数值 */
			cursor.position[j] = DataUtils.readInt(buffers[0], offset);
			offset += 4;
		}
		/* 记录光标参数 */ 
		for (int j=0; j<cursor.position.length; j++) 
		{
			// Copying makes the target and current positions agree right after loading.
			cursor.targetPos[j] = cursor.position[j];
		}

		/* 读取光标值数组 */
		readBytes(cursor.auxBytes);
		readBytes(cursor.counters);
		readShorts(cursor.levels);
		readShorts(cursor.scores);

		/* 读取状态数组 */
		readBytes(game.visitFlags);

		SectionLoader secloader = game.actorTable;
		for (int j=0; j<secloader.visited.length; j++) 
		{
			int len = (int)readByte();
			if (len>0) 
			{
				secloader.visited[j] = new byte[len];
				readBytes(secloader.visited[j]);
			}
			else 
			{
				secloader.visited[j] = null;
			}
		}

		readBytes(game.flagsTable[0]);
		readBytes(game.flagsTable[1]);
		readBytes(game.flagsTable[2]);
		readByteRows(game.visitGrid);

		/* 读取八位数组参数 */
		int count = readByte();
		for (int j=0; j<count; j++) 
		{
			// Each new entry is appended to eventQueue and takes exactly 4 bytes, matching what
			// serialize wrote.
			byte[] subvalue = new byte[4];
			readBytes(subvalue);
			game.eventQueue.addElement(subvalue);
		}

		/* 读取短整数数组参数 */
		count = readByte();
		for (int j=0; j<count; j++) 
		{
			short[] subvalue = new short[2];
			readShorts(subvalue);
			game.pendingEffects.addElement(subvalue);
		}

		/* 读取场景 */
		game.frameCounter = (int)readByte();

		/* 读取宏观坐标偏移标志 */
		byte offsetXData = readByte();

		if (offsetXData == 0) 
		{
			game.scrollX = 0;
		}
		else 
		{
			game.scrollX = game.screenWidth/2 + 1;
		}

		/* 读取额外分块 */
		readBytes(game.tileState);

		/* 读取瓷砖映射数据 */
		readByteRows(game.tileVisited);

		new StringBuffer().append("loadIndex=").append(offset).toString();
	}

	/*
	 * 获取一个字节的数据
	 */
	private byte readByte() 
	{
		/* 获取字节数据 */
		byte value = buffers[0][offset];
		offset++;
		return value;
	}

	/*
	 * 获取字节数组的数据
	 */
	private void readBytes(byte[] values) 
	{
		for (int i=0; i<values.length; i++) 
		{
			values[i] = readByte();
		}
	}

	/*
	 * 获取二维字节数组的数据
	 */
	private void readByteRows(byte[][] values) 
	{
		for (int i=0; i<values.length; i++) 
		{
			readBytes(values[i]);
		}
	}

	/*
	 * 获取短整数数组的数据
	 */
	private void readShorts(short[] values) 
	{
		/* 从字节数组中依次读取短整数值 */
		for (int i=0; i<values.length; i++) 
		{
			values[i] = DataUtils.readShortAt(buffers[0], offset);
			offset += 2;
		}
	}

	/*
	 * 读入object状态
	 */
	public final void readObjectState(EventGroup object) 
	{
		// Continues from the shared offset, so it must run after deserialize, once per group in
		// the order serialize wrote them.
		object.selectedIndex = (int)readByte();
		object.groupId = readByte();
		for (int i=0; i<object.events.size(); i++) 
		{
			ActionSequence state = ((ActionSequence)object.events.elementAt(i));
			state.currentIndex = (int)readByte();
		}
	}
}
