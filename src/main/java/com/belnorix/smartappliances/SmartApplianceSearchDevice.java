/*
 * Empty fragment type that adds nothing to TabBaseFragment.
 */
package com.belnorix.smartappliances;

import com.belnorix.common.layout.TabBaseFragment;

public class SmartApplianceSearchDevice extends TabBaseFragment {
}
