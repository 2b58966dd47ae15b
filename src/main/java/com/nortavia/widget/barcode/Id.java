/*
 * Groups int identifier constants under readable names; no two names share a value, so they can be
 * told apart in comparisons.
 */
package com.nortavia.widget.barcode;

public class Id{

	/**
	 * As compile-time constants these values are inlined into any code that uses them, so a change
	 * needs that code recompiled; they also work as switch case labels.
	 */
	public static final int auto_focus = 2131099650;

	public static final int decode = 2131099651;

	public static final int decode_failed = 2131099652;

	public static final int decode_succeeded = 2131099653;

	public static final int encode_failed = 2131099654;

	public static final int encode_succeeded = 2131099655;

	public static final int launch_product_query = 2131099656;

	public static final int quit = 2131099657;

	public static final int restart_preview = 2131099658;

	public static final int return_scan_result = 2131099659;

	public static final int search_book_contents_failed = 2131099660;

	public static final int search_book_contents_succeeded = 2131099661;

	public static final int gridview = 2131099662;

	public static final int webview = 2131099663;

	public static final int about_version_code = 2131099664;

	public static final int split = 2131099665;

	public static final int fab_label = 2131099649;

	public static final int button_back = 2131099669;

	public static final int fab_expand_menu_button = 2131099648;
}
