/*
 * Reads a grid of shorts from a stream: one byte each for row and column count, then the cells row
 * by row; getGrid returns the stored array itself.
 */
import java.io.DataInputStream;
import java.io.IOException;

/*
 * 瓷砖映射
 */
public final class TileGrid implements ResourceReader 
{
	/* 网格 */
	private short[][] grid;

	/*
	 * 获取数据
	 */
	public final ResourceReader readResource(DataInputStream in, int size) 
	{
		TileGrid g = null;
		try 
		{
			/* 创建新的瓷砖映射 */
			g = new TileGrid();

			/* 获取网格的高度和宽度 */
			int rows = in.read();
			int cols = in.read();

			/* 创建瓷砖映射网格 */
			g.grid = new short[rows][cols];
			for (int i=0; i<rows; i++) 
			{
				for (int j=0; j<cols; j++) 
				{
					g.grid[i][j] = DataUtils.readShort(in);
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return g;
	}

	/* 获取网格 */
	public final short[][] getGrid() 
	{
		return grid;
	}
}
