/*
 * Rebuilds a LongPoint by reading two longs as x then y, since Java evaluates arguments left to
 * right.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class LongPointCreator implements Parcelable.Creator 
{
    LongPointCreator() 
    {	
    }

	public Object[] newArray(int size) 
	{
		return new LongPoint[size];
	}
	
	public LongPoint createFromParcel(Parcel parcel)
	{
		return new LongPoint(parcel.readLong(), parcel.readLong());
	}	
}
