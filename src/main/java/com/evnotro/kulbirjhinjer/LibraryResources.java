package com.evnotro.kulbirjhinjer;

/**
 * The styleable arrays that the library views read their attributes from.
 */
public final class LibraryResources {

	public static final class styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
