/*
 * Holds one ScaleModelDetail and one ScaleModel, each created with the holder.
 */
package app.composer.db;

import app.scale.ScaleModel;
import app.scale.ScaleModelDetail;

public class ComposerModels {

    public ScaleModelDetail scaleModel =new ScaleModelDetail();
    public ScaleModel tuningModel =new ScaleModel();
}
