package com.mivatia.pocketcomposer.widget.list;

import listmodel.DrawHelper;

/* NoOpDrawHelper is a draw helper with no operations for the list view */
public class NoOpDrawHelper implements DrawHelper {

}
