package com.ixbedor.huzurvakti;

/** Küçük widget */
public class WidgetKucuk extends Widget { }
