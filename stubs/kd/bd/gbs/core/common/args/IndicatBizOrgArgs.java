// Stand-in for the indicator service's org of a metric value: org number, name, and whether it is the root ("ALL") entry.
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private final String number;
    private final String name;
    private final Boolean root;

    public IndicatBizOrgArgs(String number, String name, Boolean root) {
        this.number = number;
        this.name = name;
        this.root = root;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Boolean getRoot() {
        return root;
    }
}
