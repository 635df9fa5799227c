// Replacement for the shared AR/AP library's MaterialRow: a material and unit pair with its rate.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class MaterialRow {

    private Long materialPk;

    private String specType;

    private Long baseUnitPk;

    private Long measureUnitPk;

    private BigDecimal unitCoefficient;

    private Long taxRatePk;

    public Long getMaterialPk() {
        return materialPk;
    }

    public void setMaterialPk(Long materialPk) {
        this.materialPk = materialPk;
    }

    public void setSpecType(String specType) {
        this.specType = specType;
    }

    public Long getBaseUnitPk() {
        return baseUnitPk;
    }

    public void setBaseUnitPk(Long baseUnitPk) {
        this.baseUnitPk = baseUnitPk;
    }

    public Long getMeasureUnitPk() {
        return measureUnitPk;
    }

    public void setMeasureUnitPk(Long measureUnitPk) {
        this.measureUnitPk = measureUnitPk;
    }

    public BigDecimal getUnitCoefficient() {
        return unitCoefficient;
    }

    public void setUnitCoefficient(BigDecimal unitCoefficient) {
        this.unitCoefficient = unitCoefficient;
    }

    public void setTaxRatePk(Long taxRatePk) {
        this.taxRatePk = taxRatePk;
    }
}
