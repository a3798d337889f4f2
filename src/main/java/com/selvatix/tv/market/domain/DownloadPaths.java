package com.selvatix.tv.market.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One download point of a game (filled by Gson, so the field names are the JSON keys): its id,
 * main and backup url, whether the url must be resolved first (parse), and its files.
 */
public class DownloadPaths implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String url;
	private String backup;
	private boolean parse;
	private List<FilePath> files;

	public DownloadPaths() {
	}

	private DownloadPaths(Parcel source) {
		id = source.readInt();
		url = source.readString();
		backup = source.readString();
		parse = source.readInt() == 1;
		files = source.readArrayList(FilePath.class.getClassLoader());
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getBackup() {
		return backup;
	}

	public boolean isParse() {
		return parse;
	}

	public List<FilePath> getFiles() {
		return files;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(url);
		dest.writeString(backup);
		dest.writeInt(parse ? 1 : 0);
		dest.writeList(files == null ? new ArrayList<FilePath>() : files);
	}

	public static final Parcelable.Creator<DownloadPaths> CREATOR = new Parcelable.Creator<DownloadPaths>() {
		@Override
		public DownloadPaths createFromParcel(Parcel source) {
			return new DownloadPaths(source);
		}

		@Override
		public DownloadPaths[] newArray(int size) {
			return new DownloadPaths[size];
		}
	};
}
