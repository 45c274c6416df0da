package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * An LRU cache of index nodes.
 */
class IndexCache
{
    private int _bound;
    private int _cache_count;
    PsIndex.BTNodePs _mru;
    PsIndex.BTNodePs _lru;

    /**
     * Constructor. The limit is never less than 7.
     *
     * @param bound Cache size limit
     */
    IndexCache( int bound ) {
	if( bound < 7 )
	    bound = 7;
	_bound = bound;
    }

    /**
     * Evicts unlocked nodes until the cache is below its limit.
     *
     * @throws ULjException
     */
    void consolidateCache() throws ULjException {
	makeRoom( false, null );
    }
    PsIndex.BTNodePs getMRU() {
	return _mru;
    }

    void makeRoom( boolean strict, PsIndex allowed_index ) throws ULjException {
	// if called strictly, just exit if the cache is already over its limit
	if( strict && _cache_count > _bound )
	    return;
	// only spare the nodes of the passed-in index if it has been updated
	if( allowed_index != null )
	    if( ! allowed_index.hasBeenUpdated() )
		allowed_index = null;
	PsIndex.BTNodePs np = _lru;
	while( _cache_count >= _bound
	       && np != _mru
	       && np != null )
	{
	    if( ! np._cache_locked ) {
	        if( np._cache_index == (Object)allowed_index ){
		    np = np._cache_younger;
		} else {
		    PsIndex.BTNodePs tnp = np;
		    np = np._cache_younger;
		    removeFromCache( tnp, true );
	        }
	    } else {
		np = np._cache_younger;
	    }
	}
    }


    /*
     * Makes the node the MRU one. A node not yet in the cache is bound to
     * the index after room has been made for it.
     *
     * @param i Index owning the node
     * @param n Node referenced
     * @throws ULjException Thrown on exception
     */
    void pageReference( PsIndex i, PsIndex.BTNodePs n ) throws ULjException {

	if( _mru != n ) {
	    if( n._cache_younger != null || n._cache_older != null ) {
	        unlinkFromCache( n );
	    } else {
	        makeRoom(true,i);
		n.nodeRef((PsPersist) i.getTable().getPersistence() );
		n._cache_index = i;
	    }

	    n._cache_older = _mru;
	    n._cache_younger = null;
	    if( _mru == null )
	        _lru = n;
	    else
		_mru._cache_younger = n;
	    _mru = n;
	    _cache_count++;
        }
    }


    /**
     * Removes a node from the cache: writes it out if updated, unbinds it
     * and unlinks it.
     *
     * @param n The page referenced to remove
     * @param set_as_proxy Whether the node is set as a proxy afterwards
     * @throws ULjException Thrown on exception
     */
    private void removeFromCache( PsIndex.BTNodePs n, boolean set_as_proxy ) throws ULjException {
	if( n.hasBeenUpdated() )
	    n._cache_index.checkPoint(); // Write it out.
	n.nodeUnref((PsPersist) n._cache_index.getTable().getPersistence() ); // Unbind the node
	unlinkFromCache( n );
	if( set_as_proxy )
	    n.setAsProxy();
	n._cache_index = null;
    }

    void removeFromCache( PsIndex.BTNodePs n ) throws ULjException {
	// node may long have been deallocated, so make sure it is still in cache
	if( _mru == n || n._cache_younger != null )
	    removeFromCache( n, false );
    }

    /* removes pages that belong to the specified table from the cache
     * and sets the index field of the cache entry to null
     */
    void removeForTable( JrTable t ) {
	PsIndex.BTNodePs np = _mru;
	PsIndex.BTNodePs next;
	while( np != null ) {
	    next = np._cache_older;
	    if( np._cache_index.getTable() == t ) {
		unlinkFromCache( np );
		np._cache_index = null;
	    }
	    np = next;
	}
    }


    /**
     * A common routine for de-linking pages from cache.
     *
     * @param n The page referenced to unlink
     */
    private void unlinkFromCache( PsIndex.BTNodePs n ) {
	PsIndex.BTNodePs on = n._cache_older;
	PsIndex.BTNodePs yn = n._cache_younger;

	if( on == null )
	    _lru = yn;
	else
	    on._cache_younger = yn;

	if( yn == null )
	    _mru = on;
	else
	    yn._cache_older = on;

	n._cache_younger = n._cache_older = null;
	_cache_count--;
    }
}
