/*
 * Two constants with no fields; ActionDetailFinishFragment has ordinal 0 and
 * ActionDetailUnFinishFragment ordinal 1.
 */
package com.jalvebex.paiku.common;

/**
 * Which event list an adapter.ItemListAdapter shows: the entries of a finished event (numbered in
 * their order, the ranking) or of a running one.
 */
public enum FragmentType
{
	ActionDetailFinishFragment, ActionDetailUnFinishFragment
}
