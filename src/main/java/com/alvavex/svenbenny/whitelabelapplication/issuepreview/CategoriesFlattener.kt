/*
 * Turns a Categories value into an Observable that emits each Category it holds; a null argument
 * throws at the non-null assertion.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Category

import rx.Observable
import rx.functions.Func1

internal object CategoriesFlattener : Func1<Categories, Observable<Category>> {
    override fun call(categories: Categories?): Observable<Category> = Observable.from(categories!!.categories);
}
