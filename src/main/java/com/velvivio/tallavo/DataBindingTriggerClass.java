/*
 * Empty class; its only content is the BindingBuildInfo annotation on it.
 */
package com.velvivio.tallavo;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
