package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprInput extends Expr {
    
    private Expr _value;
    
    ExprInput(short errOffset) {
        super(errOffset);
        // should always assume its null for a param
        _is_null = true;
    }
    
    
    // The optional operator lets the deduction consider the operator type.
    Expr deduceType(Preparer prep, Expr arg, ExprOperator operator) throws ULjException {
        // Use the actual parameter domain to set the domain
        JrDomain dom = arg.getDomain();
        
        int newDomain=0;
        
        if (operator!=null) {
            switch(operator.getOperator()) {
                
            case 13:
                newDomain=256;

                break;

                
            // twice the argument size, at most 256
            case 16: {
                
                newDomain = 2*dom.getSize();
                
                if (newDomain>256)
                    newDomain=256;
                
                break;
            }

            // those operations need to have at least an extra byte for the result
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33: {
                
                // only for string types:
                if (dom.getType()==9) {
                
                    newDomain = JrDomain.getVarcharSize( dom.getSize() + 1);
                }
                
                break;
            }            
            }
        
        
            // override only if greater than 0.    
            if (newDomain>0) {                
                dom=JrDomain.makeDomain( 9, newDomain );
            }

        }
        
        return deduceType(prep, dom);
    }
    
    Expr deduceType(Preparer prep, JrDomain argDom) {
        // let it get the passed-in domain
        _domain = argDom;
        return this;
    }
    
    // If this expression refers to a constant, constant expression or
    // CASE expression that resolves to a constant, returns that constant,
    // else null.
    ExprConstant getConstantExpr()
    {
        Expr ref;
        if (_value != null)
            ref = _value.getReferencedExpression();
        else
            ref = null;
        return (ExprConstant)ref;
    }
    
    
    void setExpr(Expr arg) {
        _value = arg;
    }
    
    Expr analyze(Preparer prep) {
        return this;
    }
    
    
    Expr cloneSelf(JrConnection connection) {
        // just create a temporary reference
        return new ExprTempRef(this);
    }
    
    void evaluate(PrepStmtBase stmt) throws ULjException {
        _value.evaluateExpression(stmt);
        
        // Propagate the NULL and TRUE values to this.
        
        propogateFlags(_value);
    }
    
    void generate(Preparer prep) throws ULjException {
        _value.generate(prep);
    }
    
    Expr getReferencedExpression() {
        return (_value != null)
        ? _value.getReferencedExpression()
                : this;
    }
    
    final JrValue getValue()  throws ULjException {
        return _value.getValue();
    }
    
    boolean matches(Expr arg) {
        return matchable() == (arg.matchable());
    }
    
}
