/*
 * Holds a mutable pair of long coordinates that writes x then y to a parcel; CREATOR reads them
 * back in that order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class LongPoint implements Parcelable 
{

	public long x;
	public long y;
	public static final android.os.Parcelable.Creator CREATOR = new LongPointCreator();
	
	public LongPoint(long x, long y) 
	{
		this.x = x;
		this.y = y;
	}
	
	public LongPoint() 
	{
	
	}
	 
	public int describeContents() 
	{	
		return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeLong(x);
		parcel.writeLong(y);		
	}
}
