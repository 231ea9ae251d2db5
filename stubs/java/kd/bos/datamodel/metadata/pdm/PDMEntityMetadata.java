/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.PDMEntityMetadata: a physical data model - its
 * header, packages (PackageAps, with tables and references) and diagram metadata (DiagramMetadata). Its map
 * form is the designer's "dmmeta". buildDataModel maps every table of every package onto a pdm PDModel.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DataModelMetadata;
import kd.bos.datamodel.metadata.exception.DataModelValidatorInfo;
import kd.bos.datamodel.pdm.model.PDModel;

public class PDMEntityMetadata extends DataModelMetadata {
    private final List<DMPackageAp> packageAps = new ArrayList<>();
    private PDMDiagramMetadata pdmDiagramMetadata = new PDMDiagramMetadata();
    private final List<DataModelValidatorInfo> validatorInfos = new ArrayList<>();

    @CollectionPropertyAttribute(name = "PackageAps", collectionItemPropertyType = DMPackageAp.class)
    public List<DMPackageAp> getPackageAps() {
        return packageAps;
    }

    @ComplexPropertyAttribute(name = "DiagramMetadata")
    public PDMDiagramMetadata getPdmDiagramMetadata() {
        return pdmDiagramMetadata;
    }

    public void setPdmDiagramMetadata(PDMDiagramMetadata pdmDiagramMetadata) {
        this.pdmDiagramMetadata = pdmDiagramMetadata;
    }

    /** The findings of the last model check; not serialized. */
    public List<DataModelValidatorInfo> getValidatorInfos() {
        return validatorInfos;
    }

    /** Nothing to hold back while the model is filled. */
    public void beginInit() {
    }

    public void endInit() {
    }

    /**
     * Links the diagram metadata to this model: it gets the model's header, and a diagram without a package
     * (blank ParentId) is put under the first package.
     */
    public void bindDiagramMetadata() {
        if (pdmDiagramMetadata == null) {
            pdmDiagramMetadata = new PDMDiagramMetadata();
        }
        copyHeaderTo(pdmDiagramMetadata);
        String firstPackage = packageAps.isEmpty() ? getId() : packageAps.get(0).getId();
        for (PhysicalDiagram diagram : pdmDiagramMetadata.getPhysicalDiagramAps()) {
            if (diagram.getParentId() == null || diagram.getParentId().trim().isEmpty()) {
                diagram.setParentId(firstPackage);
            }
        }
    }

    /** The pdm model: number and name of this model, the tables of all packages (TableAp.createDMO). */
    public PDModel buildDataModel() {
        PDModel model = new PDModel(getNumber(), getName() == null ? getNumber() : getName().getLocaleValue());
        for (DMPackageAp pkg : packageAps) {
            for (TableAp tableAp : pkg.getTableAps()) {
                model.getTables().add(tableAp.createDMO());
            }
        }
        return model;
    }
}
