package com.alvavex.svenbenny.applib

/** The screens' name for the one activity. */
typealias AlvaVexActivity = BaseIssueActivity
