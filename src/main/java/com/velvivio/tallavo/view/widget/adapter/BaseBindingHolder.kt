package com.velvivio.tallavo.view.widget.adapter

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the data binding of one list row; the row view is the binding's root.
 */
class BaseBindingHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
