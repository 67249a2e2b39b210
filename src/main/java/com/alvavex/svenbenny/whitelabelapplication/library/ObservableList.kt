/*
 * Guards a list with one lock; iteration walks a copied snapshot, so items added meanwhile don't
 * disturb a running loop, and addAll throws on null.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.database.DataSetObservable

import java.util.ArrayList

class ObservableList : Iterable<Any> {
	private val lock = Any()
	val observers: DataSetObservable = DataSetObservable()
	private val items = ArrayList<Any>()

	fun addAll(list: List<Any>?) : Boolean {
		synchronized(lock) {
			return items.addAll(list!!)
		}
	}

	override fun iterator() : Iterator<Any> {
		synchronized(lock) {
			return ArrayList(items).iterator()
		}
	}
}
