package org.xmlrpc;

public final class R {

	public static final class anim {
		public static final int push_left_in = 2130968582;
		public static final int push_left_out = 2130968583;
	};

	public static final class drawable {
		public static final int android = 2130837619;
		public static final int back = 2130837620;
		public static final int error = 2130837939;
		public static final int frame = 2130837940;
	};

	public static final class id {
		public static final int params = 2131493256;
		public static final int title = 2131493255;
	};

	public static final class layout {
		public static final int main = 2130903150;
		public static final int test = 2130903157;
		public static final int text_view = 2130903158;
	};

	public static final class string {
		public static final int app_name = 2131099676;
	};
}
