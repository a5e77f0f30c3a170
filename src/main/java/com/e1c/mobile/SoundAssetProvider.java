/*
 * Serves bundled sound assets read-only through openAssetFile; query, getType, insert, delete and
 * update do nothing and return null or 0.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SoundAssetProvider extends ContentProvider
{
	@Override
	public boolean onCreate() { return false; }

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs,
						@Nullable String sortOrder)
	{
		return null;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri)
	{
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues)
	{
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection,
					  @Nullable String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public AssetFileDescriptor openAssetFile (Uri uri, String mode) throws FileNotFoundException
	{
		AssetFileDescriptor fd = null;
		final String kSupportedMode = "r";

		// Only mode "r" is accepted, in any case; null or any other mode is rejected as not found.
		if (mode == null ||
				mode.compareToIgnoreCase(kSupportedMode) != 0)
			throw new FileNotFoundException("Invalid mode: " + mode);

		List<String> pathSegments = uri.getPathSegments();
		// The URI path must have exactly two segments, the first being sounds or platform_sounds
		// in any case.
		if (pathSegments == null ||
				pathSegments.size() != 2 ||
				(pathSegments.get(0).compareToIgnoreCase("sounds") != 0 &&
						pathSegments.get(0).compareToIgnoreCase("platform_sounds") != 0))
		{
			throw new FileNotFoundException("Invalid Uri: " + uri);
		}

		String path = pathSegments.get(0) + "/" + pathSegments.get(1);
		// A name with no dot gets .mp3 added: path /sounds/beep opens asset sounds/beep.mp3, while
		// /sounds/beep.wav opens sounds/beep.wav. The first segment keeps its original case.
		if (pathSegments.get(1).indexOf('.') < 0)
			path += ".mp3";

		try
		{
			AssetManager assetManager = getContext().getAssets();
			fd = assetManager.openFd(path);
		}
		catch (IOException e)
		{
			// Open failures are reported as FileNotFoundException, the only checked exception this
			// method declares.
			throw new FileNotFoundException("Cannot open asset: " + path);
		}

		return fd;
	}
}
