package com.welredex.ultralitej16.implementation;

/**
 * A predicate attached to a table within a publication.
 */
public class JrPublicationPredicate {
    
    /**
     * Construct a JrPublicationPredicate instance, passing in all values as arguments.
     *
     * @param publication_id The id of the publication that has this predicate.
     * @param table_id The id of the table that has this predicate.
     * @param predicate_string The predicate itself.
     */
    JrPublicationPredicate(int publication_id, int table_id, String predicate_string) {
        _publication_id = publication_id;
        _table_id = table_id;
        _predicate = predicate_string;
    }
    
    int getPublicationId() { 
        return _publication_id; 
    }
    
    String getPredicate() {
        return _predicate;
    }
    
    int getTableId(){
        return _table_id;
    }
    
    private int _publication_id;
    private int _table_id;
    private String _predicate;
}
