/*
 * Declares an empty screen that inherits all behaviour from BaseActivity.
 */
package com.welbefen.jtt.ui;

public class MyCustomerActivity extends BaseActivity {

		
}
