package com.melratra.studio;

public final class R {
	private R() {}

	public static final class string {
		public static int app_name = 2131558430;
		private string() {}
	}

	public static final class drawable {
		public static int icon = 2131230846;
		private drawable() {}
	}
}
