/*
 * List capped at mSizeMax entries: add(E) drops the oldest entry at index 0 once full, and
 * add(int, E) ignores its arguments.
 */
package step.launcher;

import java.util.ArrayList;

public class ArrayListMax<E> extends ArrayList<E>
{
	private static final long serialVersionUID = -4758906960345126463L;
	
	private int mSizeMax=1; // 리스트 최대 값
	
	public ArrayListMax(int sizeMax)
	{
		mSizeMax=sizeMax;
	}
	
	public int getCountMax()
	{
		return mSizeMax;
	}
	
	@Override
	public void add(int index, E object)
	{
		// none
	}
	
	@Override
	public boolean add(E object)
	{
		if(this.size()>=mSizeMax) super.remove(0);
		return super.add(object);
	}
	
}
