package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Abstract class for expressions that have an operator.
 *
 */
abstract class ExprOperator extends Expr {

    protected short _operator;
    
    protected JrValue _value;
    
    // Execution number of the group being evaluated.
    protected short _execution_no;
    
    ExprOperator(short errOffset, short operator) {
        super(errOffset);        
        _operator = operator;
    }
    
    void cloneAssign(Expr source) throws ULjException {
        super.cloneAssign(source);
        ExprOperator sourceOperator = (ExprOperator) source;        
        _execution_no = sourceOperator._execution_no;        

        if (sourceOperator._value != null) {
            _value = sourceOperator._value.duplicate();
        }
    }
    
    /**
     * Takes two numeric domains and returns a new numeric domain
     * that is appropriate to receive both (i.e. an expression of
     * both is appropriate).
     * @param lhs Left side of domain
     * @param rhs Right side of domain
     * @return NUMERIC domain which can contain an expression of both inputs
     */
    protected  static final
    JrDomain combineNumericDomains(JrDomain lhs, JrDomain rhs)
    throws ULjException {
        int scalel = lhs.getPrecision();
        int scaler = lhs.getScale();
        int lhs_scale = scaler;
        int lhs_prec = scalel;
        
        int scaler2 = rhs.getPrecision();
        
        int scalel2 = rhs.getScale();
        int rhs_scale = scalel2;
        int rhs_prec = scaler2;
        
        int scale = (lhs_scale >= rhs_scale ? lhs_scale :rhs_scale);
        
        int prec1 = lhs_prec - lhs_scale;
        int prec2 = rhs_prec - rhs_scale;
        int prec = ((prec1 >= prec2) ? prec1 : prec2) + scale;
        
        return JrDomain.makeDomain(3, prec, scale);
    }
    
    
    /**
     * If _domain is a string or binary domain of size 0, its size is made
     * sufficient to hold the contents of other. A parameter as other is
     * ambiguous and reported as an error.
     *
     * @param creator Preparer
     * @param other The Domain from which the size info is derived.
     */
    final void createDefaultStringDomain(Preparer creator, Expr other)
    throws ULjException {
        
        if ((_domain.getType() == 9) && (_domain.getSize() == 0)) {
            if (other instanceof ExprInput) {
                throwException(-157);
                return;
            }
            
            _domain = JrDomain.makeDomain(
                9,
                getStringDomainSize(other._domain, creator) );
        } else if ((_domain.getType() == 11) && (_domain.getSize() == 0)) {
            if (other instanceof ExprInput) {
                throwException(-157);
                return;
            }
            _domain = JrDomain.makeDomain(
                11,
                getBinaryDomainSize(other._domain, creator) );
        }
        
        
    }
    
    
    protected static final boolean domainIsSubType(int check_subtype,
    int super_type) {
        return JrDomain.domainIsSuperType(super_type, check_subtype);
    }
    
    
    void generate(Preparer prep) throws ULjException {
        if (!isConditional()) {
            if (_domain.getType() == 14 || 
                _domain.getType() == 6  ||
                _domain.getType() == 13 ||
                _domain.getType() == 26 ||
                _domain.getType() == 12 ||
                _domain.getType() == 17 ||
                _domain.getType() == 10) {
                _value = generateValue();
            } else {
                if (_domain == JrDomain.NULL) {
                    // this case corresponds to undeducible parameters, e.g. :a = :b and they're both NULL;
                    // only the result gets a concrete domain here
                    _domain = JrDomain.makeDomain( 19 );
                }

                _value = generateValue();
            }
        }
    }

    
    /**
     * Returns a domain appropriate to compare values of both argument
     * domains. Can return self's domain, other's domain, or a new
     * domain built from both.
     * @param creator Preparer used for creating new Domain
     * @param self One domain
     * @param other The other domain
     * @return a Domain appropriate to do binary compare on.
     */
    protected static final 
    JrDomain getCompareDomain(Preparer creator,
                                            JrDomain self,
                                            JrDomain other)
    throws ULjException
    {
       int         self_type;
       short        other_type;
       JrDomain     result;
       int         result_type;

       self_type = self.getType();
       other_type = other.getType();

       // The following if-then-else gives precedence to non-null argument domains.

       if (self_type == 0)
           result = other;
       else if (other_type == 0)
           result = self;
       else {
           // 2 cases:  Same type -- same domain
           //              Super/Sub -- get the super
           //
           if (self_type == other_type)
               result_type = self_type;
           else if (self_type == 14)
               result_type = 14;
           else if (matchesSubDomains(self_type, other_type, 19, 1))
               result_type = 1;
           else if (matchesSubDomains(self_type, other_type, 22, 2))
               result_type = 2;
           else if (matchesSubDomains(self_type, other_type, 21, 20))
               result_type = 20;
           else if (maxSuperType(self_type) == maxSuperType(other_type))  {
               if (domainIsSubType(self_type, other_type))
                   result_type = other_type;
               else {
                   while (! domainIsSubType(other_type, self_type))
                       self_type = getSuperType(self_type);
                   result_type = self_type;
               }
           } else if (maxSuperType(self_type) == 13 || maxSuperType(other_type) == 13)
               result_type = 13;
           else if (maxSuperType(self_type) == 29 || maxSuperType(other_type) == 29)
               result_type = 29;
           else if (maxSuperType(self_type) == 16 || maxSuperType(other_type) == 16)
               result_type = 16;
           else if (maxSuperType(self_type) == 10 && maxSuperType(other_type) == 12)
           {
              if (domainIsSubType(maxSuperType(self_type), 9))
                  if (other_type == 11)
                      result_type =  11;
                  else
                      result_type = 12;
              else
                  result_type = 12;
           }
           else if (maxSuperType(other_type) == 10 && maxSuperType(self_type) == 12)
           {
              if (domainIsSubType(maxSuperType(other_type), 9))
                  if (self_type == 11)
                      result_type =  11;
                  else
                      result_type = 12;
              else
                  result_type = 12;
           }
           else if (matchesDomains(maxSuperType(self_type), maxSuperType(other_type), 3, 5))
               result_type = 5;
           else
               result_type = 3;

           // result_type now should be the type of the result domain.
           // Create it now

           // check if we should return self or other's domain
           // to avoid duplication if possible
           if (self_type == result_type)
               result = self;
           else if (other_type == result_type)
               result = other;
           else
           {
			   // Build a new domain able to hold values of both operands.
			   if (result_type == 9)
			   {
 				   int self_size = getStringDomainSize(self, creator);
				   int other_size = getStringDomainSize(other, creator);

				   result = JrDomain.makeDomain(9, other_size);
			   }
			   else if (result_type == 3)
			   {
				   JrDomain lhsNumDomain = getNumericDomain(creator, self);
				   JrDomain rhsNumDomain = getNumericDomain(creator, other);
				   
				   result = combineNumericDomains(lhsNumDomain, rhsNumDomain);


			   }
               else if (result_type == 11)
               {
                  result = JrDomain.makeDomain(result_type, 1);
               }
			   else    // call more general factory function
				   result = JrDomain.makeDomain(result_type, creator.getDatabase());

           }
       }
       
       return result;
    }
    
    // Return the operator.
    short getOperator()
    {
        return _operator;
    }

    /**
        Domains with the same structure are in operator groups.
        The implementation is selected from the group.
    */
    int getOperatorGroup(int operator_code)
    {
        int group; 
        switch (operator_code) {
          case 28:
          case 29:
          case 30:
          case 31: 
          case 32:
          case 33:
            group = 1;
            break;
          default:
            group = operator_code;
            break;
        }
        return group;
    }

    /** 
        Returns the number of bytes needed to store a value of the passed domain as binary.
    */
    protected static int getBinaryDomainSize(JrDomain domain, Preparer creator)
    throws ULjException
    {
        short domain_type = domain.getType();
        int result;

        switch (domain_type)
        {
          case 1: case 22:
            result = 2;
            break;
          case 2: case 21:
            result = 4;
            break;
          case 11:
            result = 1;
            break;
          case 16:
            result = 21;
            break;
	      case 19:
	      case 24:
            result = 1;
            break;
          case 20: case 23:
            result = 8;
            break;
          default:
            JrException.throwConvErrException(domain_type, 11);
            result = 0;
            break;
        }
        return result;
    }


    // Return the next supertype of the given type.
    protected static int getSuperType(int type)
    {
        switch (type) {
          case 1: return 2;
          case 2: return 20;
          case 3: return 3;
          case 4: return 5;
          case 5: return 5;
          case 6: return 13;
          case 9: return 9;
          case 10: return 10;
          case 11: return 11;
          case 12: return 12;
          case 13: return 13;
          case 14: return 13;
          case 16: return 16;
          case 17: return 17;
          case 19: return 22;
          case 20: return 3;
          case 21: return 23;
          case 22: return 21;
          case 23: return 3;
          case 24: return 19;
          case 26: return 13;
          case 29: return 29;

          default: return type;
        }
    }
    
    
    JrValue getValue() throws ULjException
    {
        return _value;
    }
    
    void setOperator(short operator)
    {
        _operator = operator;
    }

    void set(JrValue other) throws ULjException {
        _value.setInternal(other);
    }
    
    
    void setResultDomainFromPrototype(int op_code, Preparer prep) {
        JrDatabase db = prep.getDatabase();
        int result_domain_type = SqlSemantics.getPrototypeDomainResult(op_code);        
        this.setDomain(JrDomain.makeDomain(result_domain_type, db));
    }
    
    
    // Note that this has to be non-abstract because of the huge number
    // of derivatives.
    void initializeImplementation(Preparer prep, int op_code)
    throws ULjException 
    {
        int sem_code = SqlSemantics.operSem[op_code];
        
        // The code after will determine how we must process this value.
        int curr_init_cde = SqlSemantics.getPrototypeInitCode(sem_code);
        
        switch (curr_init_cde) 
        {
            case 0:     // regular operator
                init_regular_operator(prep, sem_code);
            break;
            
            case 1:     // unary minus
                init_unminus_numeric(prep, sem_code); 
            break;
            
            case 2:     // comparison operators
                init_comparison(prep);
            break;
            
            case 3:     // logical operators
                init_logical();
            break;
            
            case 4:
                init_swap_args(prep, sem_code);
                // the reversed operator is in the neighbouring location
                initializeImplementation(prep, op_code-1);
            break;
            
            case 5:
                JrException.throwConvErrException(14, 3);
            break;
            
            case 6:
                init_timestamp_numeric(prep, sem_code);
            break;
            
            case 7:
                JrException.throwConvErrException(13, 3);
            break;
            
            case 8:     // arguments must be converted to INT8
                init_args_to_bigint(prep);
            break;
            
            case 10:    // convert both sides to Double
                init_cast_dbl_dbl(prep);
            break;
            
            case 11:    // Add or subtract
                init_addsub(prep);
            break;
            
            case 12:    // Multiply
                init_mul(prep);
            break;
            
            case 13:    // division
                init_div(prep);
            break;
            
            case 14:    // binary logical
                init_bitwise_bin();
            break;
            
            case 15:    // string concat
                init_concat(prep);
            break;
            
            case 16:    // mod opr [number to number]
                init_remnum(prep, sem_code);
            break;
            
            case 17:    // CAST
                init_cast(prep);
            break;
            
            
            case 18:    // LIKE
                init_like(prep);
            break;
            
            case 19:    // IS [NOT] (TRUE | FALSE)
                init_is_expr();
            break;
            
            case 20:    // IS [NOT] NULL
                init_is_null();
            break;
            
            case 21:    // IN
                init_in(prep);
            break;
            
            default:
            break;
        }
        
    }
    
    // 0
    void init_regular_operator(Preparer prep, int op_code) throws ULjException {}

    // 2
    void init_comparison(Preparer prep) throws ULjException {}
    // 3
    void init_logical() throws ULjException {}
    // 4
    void init_swap_args(Preparer prep, int op_code) throws ULjException {}
    
    // 5, 7 are illegal
    
    // 8
    void init_args_to_bigint(Preparer prep) throws ULjException {}
    
    // 6
    void init_timestamp_numeric(Preparer prep, int op_code) throws ULjException {}
    
    // 10
    void init_cast_dbl_dbl(Preparer prep) throws ULjException {}
    
    // 11
    void init_addsub(Preparer p) throws ULjException {}
    
    // 12
    void init_mul(Preparer p) throws ULjException {}
    
    // 13
    void init_div(Preparer p) throws ULjException {}
    
    // 14
    void init_bitwise_bin() throws ULjException {}
    
    // 15
    void init_concat(Preparer p) throws ULjException {}

    // 18
    void init_like(Preparer prep) throws ULjException {}
    
    // 17
    void init_cast(Preparer p) throws ULjException {}
    
    // 16
    void init_remnum(Preparer p, int op_code) throws ULjException {}

    // 1
    void init_unminus_numeric(Preparer p, int op_code) throws ULjException {}

    // 19
    void init_is_expr() throws ULjException {}
    
    // 20
    void init_is_null() throws ULjException {}
    
    // 21
    void init_in(Preparer p) throws ULjException {}

    
    //-------------------------------
    // Search-like functions
    // searches in opTable
    //-------------------------------
    
    /**
     * Search the unary prototypes in [start, limit-1] for one whose
     * operand domain is a supertype of the given domain. If none matches
     * exactly, the last prototype whose domain is a subtype of the given
     * domain is used, else the last other unary prototype.
     *
     * @param table prototype table
     * @param start Index of first prototype to consider
     * @param limit One more than index of last prototype to consider
     * @param other domain of the operand
     * @return index of the selected prototype
     */
    protected static final short lookupImplementation(int[] table,
                                                           short start, short limit,
                                                           JrDomain other)
    {
       short curr_item = limit;
       --curr_item;

       short min_super = -1;
       short max_inferior = -1;

       short datatype = other.getType();
       short other_type;

       int proto;
       short next_item = start;

       while (true) {
           proto = table[next_item];

           if (SqlSemantics.getPrototypeType(proto) == 1) {
               other_type = SqlSemantics.getPrototypeDomainLhs(proto) ;

               // perfect match
               if (JrDomain.domainIsSuperType(other_type, datatype)) {    
                   return next_item;
               }

               if (JrDomain.domainIsSuperType(datatype, other_type)) {
                   min_super = next_item;
               }                 
               else {
                   max_inferior = next_item;
               }
           
           }

           if (next_item >= curr_item) {
               break;
           }
           ++next_item;
       }
       
       if (min_super != -1 ) {
           next_item = min_super;
       }   
       else {
           // Note the min_super is not in general greater than the max_inferior
           if (max_inferior != -1) {    
               next_item = max_inferior;
           }
       }

       return next_item;
    }
    
    
    /**
     * Similar to the overloaded function only this
     * one is for binary operations.
     *
     * @param table prototype table
     * @param start Index of first prototype to consider
     * @param limit One more than index of last prototype to consider.
     * @param other_lhs JrDomain of lhs operand
     * @param other_rhs JrDomain of rhs operand
     * @return index of the selected prototype.
     */
    protected static final 
    short lookupImplementation(int[] table,
                                    short start, short limit, JrDomain other_lhs, JrDomain other_rhs)
    {
       short curr_item = limit;
       --curr_item;
       short min_super = -1;
       short max_inferior = -1;

			// A missing domain is treated as the null type.
			short lhs_datatype, rhs_datatype;
			
			if (other_lhs == null )
			  lhs_datatype = 0;
      else
        lhs_datatype = other_lhs.getType();
			
      if (other_rhs == null ) 
        rhs_datatype = 0;
      else 
        rhs_datatype = other_rhs.getType();

      int proto;
      short next_item = start;

      short        current_prototype_type;
      short       prototype_lhs_domain;
      short       prototype_rhs_domain;

      boolean     lhs_is_super;
      boolean     rhs_is_super;

      while (true) {
          proto = table[next_item];
          current_prototype_type = SqlSemantics.getPrototypeType (proto);

          if (current_prototype_type >= 2) {
	          prototype_lhs_domain = SqlSemantics.getPrototypeDomainLhs (proto);
	          prototype_rhs_domain = SqlSemantics.getPrototypeDomainRhs (proto);
	
	          rhs_is_super = JrDomain.domainIsSuperType(prototype_rhs_domain, rhs_datatype);
	          lhs_is_super = JrDomain.domainIsSuperType(prototype_lhs_domain, lhs_datatype);

	          if (rhs_is_super && lhs_is_super)    
	              return next_item;
	          
	          if ((lhs_is_super || JrDomain.domainIsSuperType(lhs_datatype, prototype_lhs_domain)) &&
	              (rhs_is_super || JrDomain.domainIsSuperType(rhs_datatype, prototype_rhs_domain))) {
	              min_super = next_item;
	          }                 
	          else {
	              max_inferior = next_item;
	          }
          }

          if (next_item >= curr_item) {
              break;
          }
          ++next_item;
      }
    
      if (min_super != -1) {
          next_item = min_super;
      }   
      else {
          // Note the min_super is not in general greater than the max_inferior
          if (max_inferior != -1) {    
              next_item = max_inferior;
          }
      }

      return next_item;
    }
    
    
    // Return true if the third and fourth parms are the same as the first 2 parms
    // in either order.
    protected static final boolean
    matchesDomains(int first_domain, int second_domain, int third_domain, int fourth_domain)    
    {
       return (first_domain == third_domain && second_domain == fourth_domain ||
               second_domain == third_domain && first_domain == fourth_domain);
    }
    
    
    protected static final boolean
    matchesSubDomains(int datatype1, int datatype2, int check_type1, int check_type2)
    {
       return (domainIsSubType(datatype1, check_type1) && domainIsSubType(datatype2, check_type2) ||
               domainIsSubType(datatype2, check_type1) && domainIsSubType(datatype1, check_type2));
    }
    

    
    
    /**
     * Returns the topmost supertype given a type.
     * @param team Type
     * @return the topmost supertype of the given type.
     */
    protected static final int maxSuperType(int team) {
        switch (team) {
          case 1: return 3;
          case 2: return 3;
          case 3: return 3;
          case 4: return 5;
          case 5: return 5;
          case 6: return 13;
          case 9: return 9;
          case 10: return 10;
          case 11: return 11;
          case 12: return 12;
          case 13: return 13;
          case 14: return 13;
          case 16: return 16;
          case 17: return 17;
          case 19: return 3;
          case 20: return 3;
          case 21: return 3;
          case 22: return 3;
          case 23: return 3;
          case 24: return 3;
          case 26: return 13;
          case 29: return 29;
          default: return team;
        }
    }
    
    // Sets the group execution number.
    protected void setExecutionNumber(int nb) {
        _execution_no = (short)nb;
    }
    
}
