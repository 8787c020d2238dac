package com.rennozo.android;

public final class R {
	public static final class id {
		public static final int icon = 0x7f0d0124;
		public static final int none = 0x7f0d000c;
		public static final int normal = 0x7f0d0009;
		public static final int title = 0x7f0d0004;
	}
}
