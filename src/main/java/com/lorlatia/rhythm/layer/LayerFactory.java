package com.lorlatia.rhythm.layer;

import java.util.List;

/**
 * Makes the layer of one layer type from the arguments of its line, already checked against
 * {@link LayerSpec} and converted to their values.
 */
public interface LayerFactory {

    /**
     * @param arguments the line's arguments, with defaults and magic variables filled in
     * @param children  the layers nested under the line; always empty for a type that holds no
     *                  layers (see {@link LayerSpec#holdsLayers})
     */
    Layer create(LayerArguments arguments, List<Layer> children);
}
