/*
 * Inherits all its behavior from NavigationActivity and adds nothing.
 */
package com.gartadex.app.djmix.vip.activities;

public class EmptyActivity extends NavigationActivity {
}
