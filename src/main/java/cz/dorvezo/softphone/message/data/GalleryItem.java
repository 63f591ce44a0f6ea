package cz.dorvezo.softphone.message.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A media file picked or captured for a message: its uri, MIME type, and how it was made
 * (0 = picked or cropped, 1 = taken as photo, 2 = taken as video).
 */
public class GalleryItem implements Parcelable {
	@NonNull private final Uri mUri;
	@Nullable private final String mMimeType;
	private int mTakenFrom;

	public GalleryItem(@NonNull Uri uri, @Nullable String mimeType) {
		mUri = uri;
		mMimeType = mimeType;
	}

	@NonNull
	public Uri getUri() {
		return mUri;
	}

	@Nullable
	public String getMimeType() {
		return mMimeType;
	}

	public int getTakenFrom() {
		return mTakenFrom;
	}

	public void setTakenFrom(int takenFrom) {
		mTakenFrom = takenFrom;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeString(mUri.toString());
		dest.writeString(mMimeType);
		dest.writeInt(mTakenFrom);
	}

	public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
		@Override
		public GalleryItem createFromParcel(Parcel in) {
			GalleryItem item = new GalleryItem(Uri.parse(in.readString()), in.readString());
			item.mTakenFrom = in.readInt();
			return item;
		}

		@Override
		public GalleryItem[] newArray(int size) {
			return new GalleryItem[size];
		}
	};
}
