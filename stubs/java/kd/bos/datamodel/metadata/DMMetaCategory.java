/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.DMMetaCategory: which stored part of a model to load -
 * the model itself or its diagram.
 */
package kd.bos.datamodel.metadata;

public enum DMMetaCategory {
    MDataModel, MDiagram
}
